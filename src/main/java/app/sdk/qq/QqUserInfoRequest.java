package app.sdk.qq;

import android.content.Context;
import android.os.Handler;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks QQ's user-info API about the signed-in user of a token. The parsed answer goes to
 * onComplete; network failures, unreadable answers and a non-zero "ret" go to onError. The
 * listener is called on the main thread.
 */
public class QqUserInfoRequest {

    private static final String USER_INFO_URL = "https://graph.qq.com/user/get_user_info";

    private final Handler mainHandler;
    private final QQToken token;

    public QqUserInfoRequest(Context context, QQToken token) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.token = token;
    }

    public void requestUserInfo(final IUiListener listener) {
        HttpUrl url = HttpUrl.get(USER_INFO_URL).newBuilder()
                .addQueryParameter("access_token", token.getAccessToken())
                .addQueryParameter("oauth_consumer_key", token.getAppId())
                .addQueryParameter("openid", token.getOpenId())
                .build();
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(listener, new UiError(-2, "network error", String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    final JSONObject json = new JSONObject(body);
                    int ret = json.optInt("ret", -1);
                    if (ret != 0) {
                        fail(listener, new UiError(ret, json.optString("msg"), body));
                    } else {
                        mainHandler.post(() -> listener.onComplete(json));
                    }
                } catch (JSONException e) {
                    fail(listener, new UiError(-4, "unreadable answer", body));
                }
            }
        });
    }

    private void fail(final IUiListener listener, final UiError error) {
        mainHandler.post(() -> listener.onError(error));
    }
}
