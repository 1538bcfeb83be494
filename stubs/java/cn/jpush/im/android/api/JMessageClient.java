// Stand-in for the JMessage IM SDK: the client of an IM service kept in this process (see model.Store).
// The service's data is the JSON file named by the system property jmessage.data (unset: an empty service):
// {"appKey": "k",
//  "users": [{"username": "boyou1", "nickname": "Ann", "gender": "female", "avatar": "/path/a.png",
//             "mtime": 1600000000, "extras": {"type": "user", "level": "2"}}],
//  "messages": [{"from": "system", "to": "boyou1", "text": "hi" (or "image": "/path/p.jpg"),
//                "extras": {"url": "http://..."}, "time": 1600000000}]}
// Times are in seconds; each message lands in both accounts' conversations, unread for the receiver.
package cn.jpush.im.android.api;

import android.content.Context;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.Store;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class JMessageClient {
    /** Starts the client: the service's data is read afresh and nobody is logged in. */
    public static void init(Context context) {
        Store.load();
    }

    /** Any password is accepted for an account the service holds; an unknown account fails. */
    public static void login(String userName, String password, BasicCallback callback) {
        int code = Store.login(userName);
        Store.post(() -> callback.gotResult(code, code == 0 ? "Success" : "user not registered"));
    }

    public static UserInfo getMyInfo() {
        return Store.myInfo();
    }

    public static void getUserInfo(String userName, GetUserInfoCallback callback) {
        UserInfo user = Store.user(userName);
        Store.post(() -> callback.gotResult(user == null ? Store.NO_USER : 0, user == null ? "user not exist" : "Success", user));
    }

    public static List<Conversation> getConversationList() {
        return Store.conversations();
    }

    public static Conversation getSingleConversation(String userName, String appKey) {
        return Store.conversation(userName, false);
    }

    public static boolean deleteSingleConversation(String userName, String appKey) {
        return Store.delete(userName);
    }

    public static void enterSingleConversation(String userName) {
        Store.enter(userName);
    }

    public static void enterSingleConversation(String userName, String appKey) {
        Store.enter(userName);
    }

    public static void exitConversation() {
        Store.enter(null);
    }

    public static int getAllUnReadMsgCount() {
        return Store.unreadTotal();
    }

    /** An image message to userName, already in the conversation; null when logged out or the account is unknown. */
    public static Message createSingleImageMessage(String userName, String appKey, File imageFile) throws FileNotFoundException {
        ImageContent content = new ImageContent(imageFile);
        Conversation conversation = Store.conversation(userName, true);
        return conversation == null ? null : conversation.createSendMessage(content);
    }

    public static void sendMessage(Message message) {
        Store.send(message, true);
    }

    public static void sendMessage(Message message, MessageSendingOptions options) {
        Store.send(message, options.isRetainOffline());
    }

    /** The receiver's public onEvent(MessageEvent), if any, gets the logged-in user's incoming messages. */
    public static void registerEventReceiver(Object receiver) {
        Store.register(receiver);
    }

    public static void unRegisterEventReceiver(Object receiver) {
        Store.unregister(receiver);
    }
}
