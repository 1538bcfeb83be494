// Stand-in for the JMessage IM SDK: a user's single conversation with another account.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.MessageDirect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Conversations live only in this process's Store, not on a server: each owner holds a separate
 * copy of a chat, and read state is a flag on each message.
 */
public class Conversation {
    final String owner;
    final UserInfo target;
    final List<Message> messages = new ArrayList<>();

    Conversation(String owner, UserInfo target) {
        this.owner = owner;
        this.target = target;
    }

    /** The logged-in user's conversation with an account, created when absent; null for an unknown account. */
    public static Conversation createSingleConversation(String targetId, String appKey) {
        return Store.conversation(targetId, true);
    }

    public String getTargetId() {
        return target.getUserName();
    }

    public String getTargetAppKey() {
        return target.getAppKey();
    }

    public Object getTargetInfo() {
        return target;
    }

    public String getTitle() {
        return target.getNickname().isEmpty() ? target.getUserName() : target.getNickname();
    }

    public synchronized List<Message> getAllMessage() {
        return new ArrayList<>(messages);
    }

    public synchronized int getUnReadMsgCnt() {
        int count = 0;
        for (Message m : messages) {
            count += m.read ? 0 : 1;
        }
        return count;
    }

    public synchronized String getLatestText() {
        if (messages.isEmpty()) {
            return "";
        }
        MessageContent content = messages.get(messages.size() - 1).content;
        return content instanceof TextContent ? ((TextContent) content).getText() : "[图片]";
    }

    synchronized long latestTime() {
        return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).time;
    }

    /** A message from the owner, added to this conversation; sendMessage delivers it. */
    public Message createSendMessage(MessageContent content) {
        // The server id comes from a process-wide counter at creation, before any send, unlike the
        // SDK, where the server assigns it.
        return add(content, MessageDirect.send, owner, System.currentTimeMillis(), Store.nextId());
    }

    synchronized Message add(MessageContent content, MessageDirect direct, String from, long time, long serverId) {
        Message message = new Message(this, content, direct, from, time, serverId);
        messages.add(message);
        return message;
    }

    public String toJson() {
        Map<String, Object> map = new HashMap<>();
        map.put("targetId", getTargetId());
        map.put("targetAppKey", getTargetAppKey());
        map.put("title", getTitle());
        map.put("unReadMsgCnt", getUnReadMsgCnt());
        map.put("latestText", getLatestText());
        map.put("lastMsgDate", latestTime());
        map.put("targetInfo", target.json);
        return new JSONObject(map).toString();
    }
}
