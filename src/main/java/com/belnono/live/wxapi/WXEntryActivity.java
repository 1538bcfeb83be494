/*
 * Receives WeChat SDK callbacks for share and login results and turns a successful login into a
 * stored user profile. onCreate hands the launching intent to the SDK, which calls onResp. A share
 * result shows a toast and closes the activity. A successful login passes its code to
 * requestAccessToken, which exchanges it for an access token and openid, then chains to
 * requestUserInfo, which saves the raw profile JSON under "wxuser" and finishes. The two requests
 * share state through the accessToken and openId fields, and the failure callbacks dismiss the
 * spinner and close the activity.
 */
package com.belnono.live.wxapi;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.config.AppConfig;
import app.util.PrefUtil;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    /**
     * Stays empty until the token exchange succeeds; onResp starts a new exchange only while this
     * is still empty.
     */
    private String openId = "";
    private String accessToken = "";

    // IWXAPI 是第三方app和微信通信的openApi接口
    private IWXAPI api;

    private ProgressDialog progressDialog;

    /**
     * Set in onResp before requestAccessToken reads it into the token URL.
     */
    private String code;

    /**
     * Not cancelable by back press or outside touch, so it stays up while the chained requests
     * run; their callbacks dismiss it.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(WXEntryActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("登录中，请稍后");
        progressDialog.show();
    }


    /**
     * Builds the OAuth token URL from the app id, app secret and the authorization code, using
     * grant_type authorization_code.
     */
    private void requestAccessToken() {
        showProgressDialog();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("https://api.weixin.qq.com/sns/oauth2/access_token");
        stringBuffer.append("?appid=");
        stringBuffer.append(AppConfig.WX_APP_ID);
        stringBuffer.append("&secret=");
        stringBuffer.append(AppConfig.WX_APP_SECRET);
        stringBuffer.append("&code=");
        stringBuffer.append(code);
        stringBuffer.append("&grant_type=authorization_code");

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(stringBuffer.toString())
                .build();
        // enqueue returns at once; OkHttp runs these callbacks on its own worker thread, not the
        // UI thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("-----onFailure", "onFailure: ");
                progressDialog.dismiss();
                WXEntryActivity.this.finish();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A WeChat error answer has no access_token key, so getString throws a
                    // JSONException and the catch below closes the activity.
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    accessToken = jsonObject.getString("access_token");
                    openId = jsonObject.getString("openid");
                    Log.e("----ex-openId", openId);
                    // Called only after both fields are set, because the profile URL is built from
                    // them.
                    requestUserInfo();
                } catch (Exception e) {
                    // An error answer, e.g. for a used or expired code, ends the login
                    e.printStackTrace();
                    progressDialog.dismiss();
                    WXEntryActivity.this.finish();
                }
            }
        });
    }

    private void requestUserInfo() {
        // Both values are concatenated into the query as they are, without URL encoding.
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("dev12", "onFailure: ");
                progressDialog.dismiss();
                WXEntryActivity.this.finish();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                // The body is stored unparsed, so whatever JSON WeChat returns is saved as it is.
                PrefUtil.putString("wxuser", data, WXEntryActivity.this);
                Log.e("-----dev123", "onResponse: " + data);
                WXEntryActivity.this.finish();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 通过WXAPIFactory工厂获取IWXApI的示例
        api = WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID, false);

        //将应用的appId注册到微信
        api.registerApp(AppConfig.WX_APP_ID);

        // The SDK parses the intent WeChat sent and calls back onReq or onResp on this handler.
        api.handleIntent(getIntent(), this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {

    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {

        // 微信分享的回调
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            Log.i("devlog", "微信分享操作.....");
            String shareResult = "";
            // Maps the share result code to toast text; any code not listed gets the generic
            // message.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    shareResult = "分享成功";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    shareResult = "分享取消";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    shareResult = "分享被拒绝";
                    break;
                default:
                    shareResult = "分享返回";
                    break;
            }

            Toast.makeText(this, shareResult, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // 微信登录的回调
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Log.e("---onresp", "用户取消");
                    finish();
                    break;

                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Log.e("---onresp", "用户拒绝授权");
                    finish();
                    break;

                case BaseResp.ErrCode.ERR_OK:
                    // A login result only starts the token exchange when no openid has been
                    // obtained yet; otherwise the activity just closes.
                    if (openId.equals("")) {
                        // The COMMAND_SENDAUTH check above means resp is a SendAuth.Resp carrying
                        // the one-time authorization code.
                        code = ((SendAuth.Resp) resp).code;
                        Log.e("---onresp", code);
                        requestAccessToken();
                        Log.d("devuserwxlogin", code.toString());
                    } else {
                        WXEntryActivity.this.finish();
                        progressDialog.dismiss();
                    }
                    break;

                // Any other login error code closes the activity without making a request.
                default:
                    finish();
                    break;
            }
        }


    }
}
