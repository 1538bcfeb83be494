// Stand-in for the JMessage IM SDK: a message's content (one value plus string extras).
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds just one value and its string extras in memory; toJson writes only those two entries.
 */
public abstract class MessageContent {
    private final ContentType type;
    private final String key;
    final String value;
    private final Map<String, String> extras = new HashMap<>();

    MessageContent(ContentType type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public ContentType getContentType() {
        return type;
    }

    public Map<String, String> getStringExtras() {
        return extras;
    }

    public String toJson() {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        map.put("extras", new JSONObject(extras));
        return new JSONObject(map).toString();
    }
}
