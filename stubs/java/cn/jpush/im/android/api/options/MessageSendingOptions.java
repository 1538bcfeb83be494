// Stand-in for the JMessage IM SDK: options of one send (retainOffline: keep it for a receiver who is not logged in).
package cn.jpush.im.android.api.options;

public class MessageSendingOptions {
    private boolean retainOffline = true;

    public void setRetainOffline(boolean retainOffline) {
        this.retainOffline = retainOffline;
    }

    public boolean isRetainOffline() {
        return retainOffline;
    }
}
