// Stand-in for the JMessage IM SDK: an account's profile as the service holds it.
package cn.jpush.im.android.api.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile fields sit in one JSON object built from the data file; the avatar is decoded from a
 * local path, not downloaded.
 */
public class UserInfo {
    final JSONObject json;

    UserInfo(JSONObject user, String appKey) throws JSONException {
        JSONObject extras = user.optJSONObject("extras");
        json = new JSONObject().put("userName", user.getString("username"))
                .put("nickname", user.optString("nickname")).put("appKey", appKey)
                .put("mGender", user.optString("gender", "unknown"))
                .put("mtime", user.optLong("mtime", System.currentTimeMillis() / 1000))
                .put("avatar", user.optString("avatar")).put("extras", extras == null ? new JSONObject() : extras);
    }

    public String getUserName() {
        return json.optString("userName");
    }

    public String getNickname() {
        return json.optString("nickname");
    }

    public String getAppKey() {
        return json.optString("appKey");
    }

    public String getExtra(String key) {
        return json.optJSONObject("extras").optString(key, null);
    }

    /** Decodes the avatar file; the bitmap is null (and the code non-zero) when there is none. */
    public void getAvatarBitmap(GetAvatarBitmapCallback callback) {
        String path = json.optString("avatar");
        Bitmap bitmap = path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        Store.post(() -> callback.gotResult(bitmap == null ? Store.NO_AVATAR : 0, bitmap == null ? "no avatar" : "Success", bitmap));
    }

    public String toJson() {
        return json.toString();
    }

    @Override
    public String toString() {
        return "UserInfo" + toJson();
    }
}
