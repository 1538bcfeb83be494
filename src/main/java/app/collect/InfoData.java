package app.collect;

import org.json.JSONException;
import org.json.JSONObject;

// One device-info record; each source stores it whole as a JSON object
public class InfoData {

    public String value;
    public String primaryId;
    public String secondaryId;
    public long timestamp;

    String toJson() {
        try {
            return new JSONObject().put("value", value).put("primaryId", primaryId)
                    .put("secondaryId", secondaryId).put("timestamp", timestamp).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // null when the text is no record
    static InfoData fromJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            InfoData data = new InfoData();
            data.value = json.optString("value", null);
            data.primaryId = json.optString("primaryId", null);
            data.secondaryId = json.optString("secondaryId", null);
            data.timestamp = json.optLong("timestamp");
            return data;
        } catch (JSONException e) {
            return null;
        }
    }
}
