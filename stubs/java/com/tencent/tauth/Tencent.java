// Stand-in for the QQ open SDK's Tencent entry: asks the QQ app for authorisation and reads its reply.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_AUTH = "com.tencent.mobileqq.action.AUTH";
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Starts the QQ app's authorisation screen for result; reports onError when no app handles it. */
    public int login(final Activity activity, String scope, final IUiListener listener) {
        final Intent intent = new Intent(ACTION_AUTH).putExtra("client_id", token.getAppId()).putExtra("scope", scope);
        final boolean found = intent.resolveActivity(activity.getPackageManager()) != null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (found) {
                    activity.startActivityForResult(intent, REQUEST_LOGIN);
                } else {
                    listener.onError(new UiError(-1, "QQ app not installed", ACTION_AUTH));
                }
            }
        });
        return found ? 0 : -1;
    }

    /**
     * Reads the reply to {@link #login}: extras "key_response" (JSON text) or "openid", "access_token",
     * "expires_in"; a non-zero "key_error_code" (with "key_error_msg", "key_error_detail") is an error.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras == null) {
            listener.onError(new UiError(-6, "empty reply", null));
            return true;
        }
        int code = data.getIntExtra("key_error_code", 0);
        if (code != 0) {
            listener.onError(new UiError(code, data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
            return true;
        }
        try {
            String raw = data.getStringExtra("key_response");
            JSONObject json = raw != null ? new JSONObject(raw) : new JSONObject();
            if (raw == null) {
                for (String key : new String[]{"openid", "access_token", "expires_in"}) {
                    json.put(key, extras.get(key));
                }
            }
            if (!json.has("ret")) {
                json.put("ret", 0);
            }
            if (json.getInt("ret") != 0) {
                listener.onError(new UiError(json.getInt("ret"), json.optString("msg"), json.toString()));
            } else if (!json.has("openid") || !json.has("access_token")) {
                listener.onError(new UiError(-4, "reply without token", json.toString()));
            } else {
                listener.onComplete(json);
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad reply", e.getMessage()));
        }
        return true;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /** expiresIn (seconds) belongs to the QQ app's session; this stand-in keeps only the token. */
    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
    }

    public QQToken getQQToken() {
        return token;
    }
}
