// Stand-in for the JMessage IM SDK: callback of a message's read-receipt request.
package cn.jpush.im.android.api.callback;

import java.util.List;

public abstract class GetReceiptDetailsCallback {
    public abstract void gotResult(int responseCode, String responseMessage, List<ReceiptDetails> receiptDetails);

    /** Which receivers of one message have read it and which have not. */
    public static class ReceiptDetails {
        private final long serverMsgId;
        private final List<String> receiptList, unreceiptList;

        public ReceiptDetails(long serverMsgId, List<String> receiptList, List<String> unreceiptList) {
            this.serverMsgId = serverMsgId;
            this.receiptList = receiptList;
            this.unreceiptList = unreceiptList;
        }

        @Override
        public String toString() {
            return "ReceiptDetails{serverMsgId=" + serverMsgId + ", receipt=" + receiptList + ", unreceipt=" + unreceiptList + "}";
        }
    }
}
