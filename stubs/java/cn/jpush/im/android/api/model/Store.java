// Stand-in for the JMessage IM service: the one process-wide store of accounts, conversations and messages.
package cn.jpush.im.android.api.model;

import android.os.Handler;
import android.os.Looper;

import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.MessageEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the IM server with static in-process state: accounts come only from the jmessage.data
 * file, login never checks a password, and messages move between accounts' conversations with no
 * network. Callbacks and message events run later on the main looper through post, so a caller on
 * the main thread sees results only after it returns.
 */
public final class Store {
    public static final int NO_USER = 1, NO_AVATAR = 2;
    private static final Map<String, UserInfo> users = new HashMap<>();
    private static final Map<String, List<Conversation>> conversations = new HashMap<>();
    private static final List<Object> receivers = new ArrayList<>();
    private static String me, entered;
    private static long lastId;

    static {
        load();
    }

    private Store() {
    }

    /** Empties the store and reads the service's data from the file named by -Djmessage.data (none: empty). */
    public static synchronized void load() {
        users.clear();
        conversations.clear();
        me = null;
        entered = null;
        String path = System.getProperty("jmessage.data", "");
        if (path.isEmpty()) {
            return;
        }
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            JSONArray list = data.optJSONArray("users");
            for (int i = 0; list != null && i < list.length(); i++) {
                UserInfo user = new UserInfo(list.getJSONObject(i), data.optString("appKey"));
                users.put(user.getUserName(), user);
            }
            list = data.optJSONArray("messages");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                MessageContent content = m.has("image") ? new ImageContent(new File(m.getString("image"))) : new TextContent(m.getString("text"));
                JSONObject extras = m.optJSONObject("extras");
                for (Iterator<String> keys = extras == null ? Collections.<String>emptyIterator() : extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    content.getStringExtras().put(key, extras.getString(key));
                }
                Conversation from = conversation(m.getString("from"), m.getString("to"), true);
                if (from == null) {
                    throw new JSONException("unknown account in message " + m);
                }
                // Seconds in the data file become milliseconds: a time of 1600000000 is stored as
                // 1600000000000.
                long time = m.optLong("time", System.currentTimeMillis() / 1000) * 1000;
                deliver(from.add(content, MessageDirect.send, from.owner, time, nextId()), true);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("jmessage.data " + path, e);
        }
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static synchronized long nextId() {
        return ++lastId;
    }

    public static synchronized int login(String userName) {
        if (!users.containsKey(userName)) {
            return NO_USER;
        }
        me = userName;
        entered = null;
        return 0;
    }

    public static synchronized UserInfo user(String userName) {
        return users.get(userName);
    }

    public static synchronized UserInfo myInfo() {
        return users.get(me);
    }

    private static Conversation conversation(String owner, String targetId, boolean create) {
        UserInfo target = users.get(targetId);
        if (target == null || !users.containsKey(owner)) {
            return null;
        }
        List<Conversation> list = conversations.get(owner);
        if (list == null) {
            conversations.put(owner, list = new ArrayList<>());
        }
        for (Conversation c : list) {
            if (c.target == target) {
                return c;
            }
        }
        Conversation c = create ? new Conversation(owner, target) : null;
        if (c != null) {
            list.add(c);
        }
        return c;
    }

    /** The logged-in user's conversation with targetId (created when asked); null when logged out or unknown. */
    public static synchronized Conversation conversation(String targetId, boolean create) {
        return conversation(me, targetId, create);
    }

    /** The logged-in user's conversations, latest message first; null when logged out. */
    public static synchronized List<Conversation> conversations() {
        if (me == null) {
            return null;
        }
        List<Conversation> list = conversations.containsKey(me) ? new ArrayList<>(conversations.get(me)) : new ArrayList<>();
        Collections.sort(list, (a, b) -> Long.compare(b.latestTime(), a.latestTime()));
        return list;
    }

    public static synchronized boolean delete(String targetId) {
        Conversation c = conversation(me, targetId, false);
        return c != null && conversations.get(me).remove(c);
    }

    /** Enters (null: leaves) the logged-in user's conversation with targetId; what it holds counts as read. */
    public static synchronized void enter(String targetId) {
        entered = targetId;
        Conversation c = conversation(me, targetId, false);
        for (Message m : c == null ? Collections.<Message>emptyList() : c.getAllMessage()) {
            m.read = true;
        }
    }

    public static synchronized int unreadTotal() {
        int count = 0;
        for (Conversation c : me == null || !conversations.containsKey(me) ? Collections.<Conversation>emptyList() : conversations.get(me)) {
            count += c.getUnReadMsgCnt();
        }
        return count;
    }

    public static synchronized void register(Object receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public static synchronized void unregister(Object receiver) {
        receivers.remove(receiver);
    }

    /** Sends a message in the name of its conversation's owner, on the main thread; retainOffline false drops it for a receiver who is not logged in. */
    public static void send(Message message, boolean retainOffline) {
        if (message == null) {
            return;
        }
        post(() -> {
            synchronized (Store.class) {
                if (message.peer == null) {
                    deliver(message, retainOffline);
                }
            }
            // The send callback reports success even when no copy was delivered, since nothing
            // here can fail the way a network send can.
            if (message.sendCallback != null) {
                message.sendCallback.gotResult(0, "Success");
            }
        });
    }

    /** Puts the receiver's copy of a sent message in the receiver's conversation and tells the receivers when that user is logged in. */
    private static void deliver(Message sent, boolean retainOffline) {
        String to = sent.conversation.getTargetId();
        // A message to oneself is never delivered, and with retainOffline false only the logged-in
        // account receives it, in place of the server's offline storage.
        if (to.equals(sent.fromId) || !retainOffline && !to.equals(me)) {
            return;
        }
        Message got = conversation(to, sent.fromId, true).add(sent.content, MessageDirect.receive, sent.fromId, sent.time, sent.serverId);
        sent.peer = got;
        if (to.equals(me)) {
            // A message counts as read at once when the receiver is inside the sender's
            // conversation, matching what enter marks.
            got.read = sent.fromId.equals(entered);
            MessageEvent event = new MessageEvent(got);
            for (Object receiver : receivers) {
                try {
                    Method onEvent = receiver.getClass().getMethod("onEvent", MessageEvent.class);
                    post(() -> {
                        try {
                            onEvent.setAccessible(true);
                            onEvent.invoke(receiver, event);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                } catch (NoSuchMethodException e) {
                    // a receiver without a public onEvent(MessageEvent) takes no message events
                }
            }
        }
    }
}
