// Stand-in for the JMessage IM SDK: one copy of a message in its holder's conversation.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.callback.GetReceiptDetailsCallback;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each delivered message exists as two linked copies, the sender's and the receiver's, in one
 * process; receipts are worked out from the receiver copy's read flag rather than fetched from a
 * server.
 */
public class Message {
    final Conversation conversation;
    final MessageContent content;
    final MessageDirect direct;
    final String fromId;
    final long time, serverId;
    /** The receiver's copy of a sent message, once delivered. */
    Message peer;
    volatile boolean read;
    BasicCallback sendCallback;

    Message(Conversation conversation, MessageContent content, MessageDirect direct, String fromId, long time, long serverId) {
        this.conversation = conversation;
        this.content = content;
        this.direct = direct;
        this.fromId = fromId;
        this.time = time;
        this.serverId = serverId;
        read = direct == MessageDirect.send;
    }

    public MessageContent getContent() {
        return content;
    }

    public ContentType getContentType() {
        return content.getContentType();
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public String getFromID() {
        return fromId;
    }

    public void setOnSendCompleteCallback(BasicCallback callback) {
        sendCallback = callback;
    }

    /** Receivers of a sent message who have not read it yet. */
    public int getUnreceiptCnt() {
        // At most one receiver is counted, since only single conversations exist in this stub.
        return direct == MessageDirect.send && (peer == null || !peer.read) ? 1 : 0;
    }

    public void getReceiptDetails(GetReceiptDetailsCallback callback) {
        List<GetReceiptDetailsCallback.ReceiptDetails> list = new ArrayList<>();
        if (direct == MessageDirect.send) {
            List<String> target = Collections.singletonList(conversation.getTargetId()), none = Collections.emptyList();
            boolean seen = getUnreceiptCnt() == 0;
            list.add(new GetReceiptDetailsCallback.ReceiptDetails(serverId, seen ? target : none, seen ? none : target));
        }
        Store.post(() -> callback.gotResult(0, "Success", list));
    }

    public String toJson() {
        Map<String, Object> map = new HashMap<>();
        map.put("serverMessageId", serverId);
        map.put("fromID", fromId);
        map.put("targetID", direct == MessageDirect.send ? conversation.getTargetId() : conversation.owner);
        map.put("direct", direct.name());
        map.put("contentType", content.getContentType().name());
        map.put("createTime", time);
        try {
            map.put("content", new JSONObject(content.toJson()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject(map).toString();
    }
}
