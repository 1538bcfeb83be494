/*
 * Hosts the app's web front end in a WebView and answers the requests its pages send through a
 * JavaScript bridge. Navigation is intercepted so that payment-app schemes open outside the
 * WebView and every other link is loaded again with a Referer header, while paymentPending
 * alternates each intercept between a first and a second step. Each bridge message is a JSON
 * object whose keys choose an action, such as saving the login and starting the IM session, asking
 * the server for stream addresses before opening the player or publisher, picking pictures,
 * sending location, starting WeChat or QQ login, or uploading a video. Results from other screens
 * are left in preferences, and onResume delivers at most one of them to the page each time the
 * activity returns. Startup reads the Intent to choose the first page and may offer an update
 * dialog.
 */
package com.belnono.live.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import app.util.ImageUtil;
import app.util.LiveApi;
import app.util.LocationUtil;
import app.util.PrefUtil;
import app.util.ScreenUtil;
import app.util.TextUtil;
import app.util.ToastUtil;
import app.util.UpdateUtil;
import app.util.WebSettingsUtil;
import app.picture.PictureHelper;

import app.sdk.qq.QqUserInfoRequest;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.belnono.live.R;
import com.belnono.live.activity.image.ImageActivity;
import com.belnono.live.activity.image.ImageOneActivity;
import com.belnono.live.app.MyApp;
import com.belnono.live.base.BaseActivity;
import com.belnono.live.camera.VideoActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The WebView and layout fields are injected by ButterKnife in onCreate, so nothing here may use
 * them before setContentView and bind have run.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Root layout, passed together with the WebView to the keyboard listener registered in
     * onCreate.
     */
    @BindView(R.id.parent1)
    LinearLayout parentLayout;
    /**
     * The one WebView used by navigation interception, the bridge, the QQ callbacks and onResume.
     */
    @BindView(R.id.login_web)
    WebView loginWeb;
    /**
     * The state strings and back URLs are sent by the page through the bridge and kept until the
     * SDK result arrives; the state becomes the code query value and the back URL the redirect
     * target. fileName is the video path from the 'mFileName' extra, read by the video branches of
     * the bridge.
     */
    private String qqBackUrl, wechatState, qqState, extraStr, fileName;
    /**
     * Last URL seen by shouldOverrideUrlLoading; onResume checks its scheme to decide whether to
     * reopen a payment app. It starts empty so the startsWith checks work before the first
     * navigation.
     */
    private String currentUrl = "";
    /**
     * Starts empty rather than null because onResume decodes it whenever a 'wxuser' result is
     * present.
     */
    private String wechatBackUrl = "";
    /**
     * Two-step toggle shared by shouldOverrideUrlLoading and onResume. When false, the next
     * payment link opens its app; when true, the next one loads the saved payment_url instead. The
     * form-post branch uses the same flag to alternate between a POST and a plain load.
     */
    private boolean paymentPending = false;
    // Host of the page the WebView shows; the bridge answers only the app's own site
    private volatile String pageHost;

    /**
     * Must run after ButterKnife binding because it configures loginWeb. It installs the
     * navigation client and the bridge before the first load, so the home page and anything
     * onCreate loads afterwards already go through both.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    void setupWebView() {
        WebSettingsUtil.apply(this, loginWeb);
        loginWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Written on the UI thread as each page starts and read by callAndroid on the
                // WebView's bridge thread, which is why pageHost is volatile; a redirect updates
                // it again.
                pageHost = Uri.parse(url).getHost();
            }

            // Returns true for every non-null URL, so the WebView never follows a link on its own:
            // each branch either hands the URL to another app or issues its own load. The Lollipop
            // annotation matches the WebResourceRequest overload, which older systems do not call.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                //重写此方法可以让webview处理page里的链接，而不调用外部浏览器
                // Override this method so you can process linkes from page without calling the external browser
                currentUrl = request.getUrl().toString();
                // Both preferences default to the text "0", which the branches below treat as
                // absent; payment_url is decoded with TextUtil.urlDecode before it is loaded.
                String paymentUrl = PrefUtil.getString("payment_url", "0", LoginActivity.this);
                String rechargeForm = PrefUtil.getString("str1", "0", LoginActivity.this);
                if (currentUrl == null) {
                    return false;
                } else {

                    // The post target ('payment') and body ('str') come from the Intent that
                    // started this activity and are read again on every navigation; extraStr is
                    // cleared first so that a missing extra leaves it null and disables the form
                    // branch.
                    Intent intent = getIntent();
                    String payExtraStr = intent.getStringExtra("payment");
                    Log.e("---str", "shouldOverrideUrlLoading: str1 " + extraStr);
                    extraStr = null;
                    extraStr = intent.getStringExtra("str");
                    Log.e("---str", "shouldOverrideUrlLoading: str2 " + extraStr);
                    String uid = intent.getStringExtra("uid");
                    Log.e("----login-url", currentUrl);
                    if (currentUrl.startsWith("alipays://")) {
                        if (!paymentPending) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl)));
                            paymentPending = true;
                        } else if (paymentPending) {
                            view.loadUrl(TextUtil.urlDecode(paymentUrl));
                            PrefUtil.removePref("payment_url", LoginActivity.this);
                            paymentPending = false;
                        }
                        return true;
                    }
                    // Same two steps for the weixin wap pay scheme, except that the flag is set
                    // before the activity starts.
                    if (currentUrl.startsWith("weixin://wap/pay?")) {
                        if (!paymentPending) {
                            paymentPending = true;
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl)));
                        } else if (paymentPending) {
                            paymentPending = false;
                            view.loadUrl(TextUtil.urlDecode(paymentUrl));
                            PrefUtil.removePref("payment_url", LoginActivity.this);
                        }
                        return true;
                    } else {
                        // Form mode needs both the 'str' extra and a 'str1' preference other than
                        // "0". The short Play_startlive branch of the bridge removes 'str1', which
                        // turns this mode off for later navigations.
                        if (extraStr != null && !rechargeForm.equals("0")) {
                            Log.e("------str", extraStr);
                            // First pass posts the form data, the next one loads the page with a referer
                            if (!paymentPending) {
                                // Posts the 'str' body to the 'payment' URL rather than to the
                                // link that was clicked; getBytes uses the platform default
                                // charset.
                                view.postUrl(payExtraStr, extraStr.getBytes());
                                paymentPending = true;
                            } else if (paymentPending) {
                                Map<String, String> extraHeaders = new HashMap<>();
                                extraHeaders.put("Referer", "http://shop.example/");
                                view.loadUrl(currentUrl, extraHeaders);
                                paymentPending = false;
                            }
                            return true;
                        } else {
                            // Every other link is loaded again with the same fixed Referer.
                            // Returning true cancels the original request, which did not carry
                            // that header.
                            Map<String, String> extraHeaders = new HashMap<>();
                            extraHeaders.put("Referer", "http://shop.example/");
                            view.loadUrl(currentUrl, extraHeaders);
                            return true;
                        }

                    }

                }
            }
        });

        // Bridge called by the page's scripts as myObj.callAndroid(json)
        loginWeb.addJavascriptInterface(new Object() {
            // Stream id from the latest Play_startlive call. It stays on the bridge object, so a
            // later Pay_down call reuses it. The Chongbnag branch declares its own local watch and
            // leaves this field unchanged.
            private String watch;

            // Runs on the WebView's bridge thread, not the UI thread, so every loadUrl below is
            // posted with runOnUiThread, while server requests run synchronously here. The JSON
            // keys are tested in order and only the first matching branch runs; a code value that
            // a matched branch does not expect does nothing.
            @JavascriptInterface
            @SuppressLint("InvalidWakeLockTag")
            public void callAndroid(String str1) {
                // A call from a page on any other host returns at once, before the payload is
                // logged or parsed.
                if (!"stream.example".equals(pageHost)) {
                    return;
                }
                Log.e("-----start_live", str1);
                /*判断H5是否正确返回内容*/
                try {
                    // datas and mData are parsed from the same text; the has() checks use mData
                    // and the values are read from datas. Reading a missing key with getString
                    // throws JSONException, which ends the call in the catch below.
                    JSONObject datas = new JSONObject(str1);
                    JSONObject mData = new JSONObject(str1);
                    // Login result: uid and key are saved asynchronously, then the IM login starts
                    // on the UI thread with the fixed "boyou" prefix in front of the uid.
                    if (mData.has("uid") && mData.has("key")) {
                        String uid = datas.getString("uid");
                        String key = datas.getString("key");
                        PrefUtil.putStringAsync("uid", uid, LoginActivity.this);
                        PrefUtil.putStringAsync("key", key, LoginActivity.this);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JMessageClient.login("boyou" + uid, "<IM_PASSWORD>", new BasicCallback() {
                                    @Override
                                    public void gotResult(int i, String s) {
                                        // A result of zero means success. On success the unread
                                        // count is reported once right away, and unreadPoller is
                                        // scheduled to start 30 seconds later, after which it
                                        // repeats every 3 seconds.
                                        if (i == 0) {
                                            int unReadMsgCnt = JMessageClient.getAllUnReadMsgCount();
                                            Log.e("login: ", unReadMsgCnt + "");
                                            LiveApi.reportMessageCount(unReadMsgCnt + "", "boyou" + uid);
                                            handler.postDelayed(unreadPoller, 30000);
                                        }
                                    }
                                });
                            }
                        });

                    } else if (mData.has("Recording_livetravel")) {
                        // Only code "2" acts. The signed Publish request is sent synchronously on
                        // this thread. Status 1 opens MediaSendActivity with the returned publish
                        // address, any other status shows a toast, and a reply without status, msg
                        // or publish is ignored.
                        String paramCode = datas.getString("Recording_livetravel");
                        if (paramCode.equals("2")) {
                            String mStartLiveUrl = LiveApi.buildSignedUserUrl("http://stream.example//Api/Publish", LoginActivity.this);

                            String mStartLiveRet = LiveApi.requestText(LoginActivity.this, mStartLiveUrl);
                            JSONObject mJson = new JSONObject(mStartLiveRet);
                            JSONObject mPJson = new JSONObject(mStartLiveRet);
                            if (mPJson.has("status") && mPJson.has("msg") && mPJson.has("publish")) {
                                int status = mJson.getInt("status");
                                String msg = mJson.getString("msg");
                                String publish = mJson.getString("publish");
                                Log.e("----publish", publish);
                                Log.e("----msg", msg);
                                Log.e("----status", status + "");
                                if (status != 1) {
                                    ToastUtil.showToast(LoginActivity.this, "创建房间失败");
                                } else {
                                    Intent i = new Intent(LoginActivity.this, MediaSendActivity.class);
                                    i.putExtra("stream_publish_url", publish);
                                    startActivity(i);
                                }
                            }

                        }
                    } else if (mData.has("Play_startlive") && mData.has("watch") && mData.has("channel") && mData.has("types") && mData.has("city")) {
                        // This branch needs all five keys, so a Play_startlive message without
                        // city, types or channel falls through to the shorter Play_startlive
                        // branch further down.
                        String city;
                        String modes = datas.getString("Play_startlive");
                        watch = datas.getString("watch");
                        String channel;
                        String types;
                        city = datas.getString("city");
                        Log.e("city--", city);
                        // The page may send the JavaScript text "undefined" or an empty string;
                        // both become empty so that neither the signed request nor the player
                        // extras carry a placeholder.
                        if (city.equals("undefined") || city.equals("") || city == null) {
                            city = "";
                        }
                        types = datas.getString("types");
                        Log.e("types--", types);
                        if (types.equals("undefined") || types.equals("") || types == null) {
                            types = "";
                        }
                        channel = datas.getString("channel");
                        Log.e("channel--", channel);
                        if (channel.equals("undefined") || channel.equals("") || channel == null) {
                            channel = "";
                        }
                        Log.e("Play_startlive", modes + "," + watch + "," + city + "," + types + "," + channel);
                        // Only mode "7" plays. Example: a reply with status 3 loads the end page
                        // for this watch id on the UI thread; status 1 with msg and rtmp present
                        // opens PlvideoActivity with the stream address and the three filters; any
                        // other status does nothing.
                        if (modes.equals("7")) {
                            //根据ID和时效后去播放的地址
                            String mPlayOpenUrl = LiveApi.buildSignedOpenUrl("http://stream.example//Api/Rtmp", watch, LoginActivity.this, city + "", types + "", channel + "");
                            String playopen = LiveApi.requestText(LoginActivity.this, mPlayOpenUrl);
                            Log.e("----playopen_url", mPlayOpenUrl + "-----");
                            Log.e("----playopen_url—s", playopen + "------");
                            JSONObject playjson = new JSONObject(playopen);
                            JSONObject playPJson = new JSONObject(playopen);
                            int playsts = playjson.getInt("status");
                            if (playsts == 3) {
                                //直播已结束
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loginWeb.loadUrl("http://stream.example//Home/Watch/end?buid=" + watch);
                                    }
                                });
                            } else {
                                if (playPJson.has("status") && playPJson.has("msg") && playPJson.has("rtmp")) {
                                    int mPlayOpenSta = playjson.getInt("status");
                                    String mPlayOpenMesg = playjson.getString("msg");
                                    String mPlayOpenRtmp = playjson.getString("rtmp");
                                    Log.e("------rtmp", mPlayOpenRtmp);
                                    Log.e("---------massage", mPlayOpenMesg);

                                    if (mPlayOpenSta == 1) {
                                        Intent i = new Intent(LoginActivity.this, PlvideoActivity.class);
                                        i.putExtra("rtmp", mPlayOpenRtmp);
                                        i.putExtra("watch", watch);
                                        i.putExtra("channel", channel);
                                        i.putExtra("types", types);
                                        i.putExtra("city", city);
                                        startActivity(i);
                                    }
                                }

                            }
                        }

                    } else if (mData.has("Taking_pictures")) {
                        // Codes 11 and 25 are passed through to PictureHelper along with the
                        // WebView that receives the chosen images; other codes are ignored.
                        if (datas.getString("Taking_pictures").equals("11")) {
                            PictureHelper.pickImagesToWebView(LoginActivity.this, loginWeb, 11);
                        } else if (datas.getString("Taking_pictures").equals("25")) {
                            PictureHelper.pickImagesToWebView(LoginActivity.this, loginWeb, 25);
                        }
                    } else if (mData.has("Photo_album")) {
                        // Code 10 opens ImageActivity and forwards amount only when it is
                        // non-empty; a missing amount key throws and ends the call. Code 24 opens
                        // ImageOneActivity. onResume is where the 'image_path' and 'image_paths'
                        // preferences reach the page.
                        if (datas.getString("Photo_album").equals("10")) {
                            String amount = datas.getString("amount");
                            Log.e("-----amount", amount);
                            if (!amount.equals("")) {
                                Intent intent = new Intent(LoginActivity.this, ImageActivity.class);
                                intent.putExtra("amount", amount);
                                LoginActivity.this.startActivity(intent);
                            } else {
                                Intent intent = new Intent(LoginActivity.this, ImageActivity.class);
                                LoginActivity.this.startActivity(intent);
                            }
                        } else if (datas.getString("Photo_album").equals("24")) {
                            Intent intent = new Intent(LoginActivity.this, ImageOneActivity.class);
                            LoginActivity.this.startActivity(intent);
                        }
                    } else if (mData.has("Calllatlng_location")) {
                        // Location codes 12, 21 and 23 behave the same: the last known location
                        // text is sent to the page's calllatlng function, quoted inside a
                        // javascript: URL that is loaded on the UI thread.
                        if (datas.getString("Calllatlng_location").equals("12")) {

                            final String location = LocationUtil.getLastKnownLocation(LoginActivity.this);
                            Log.e("callAndroid: ", location);
                            LocationUtil.isLocationEnabled(LoginActivity.this);
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginWeb.loadUrl("javascript:calllatlng (\"" + location + "\")");
                                }
                            });
                        }
                    } else if (mData.has("Home_location")) {
                        // Same steps as code 12, for the Home_location key.
                        if (datas.getString("Home_location").equals("21")) {

                            final String location = LocationUtil.getLastKnownLocation(LoginActivity.this);
                            Log.e("callAndroid: ", location);
                            LocationUtil.isLocationEnabled(LoginActivity.this);
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginWeb.loadUrl("javascript:calllatlng (\"" + location + "\")");
                                }
                            });
                        }
                    } else if (mData.has("Destination_location")) {
                        // Same steps as code 12, for the Destination_location key, without the log
                        // line.
                        if (datas.getString("Destination_location").equals("23")) {

                            final String location = LocationUtil.getLastKnownLocation(LoginActivity.this);
                            LocationUtil.isLocationEnabled(LoginActivity.this);
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginWeb.loadUrl("javascript:calllatlng (\"" + location + "\")");
                                }
                            });
                        }
                    } else if (mData.has("Login_Wechat") && mData.has("state") && mData.has("wxbackurl")) {
                        // The state and back URL are stored before the code is checked, so
                        // onResume can later redirect to wxbackurl with this state as the code and
                        // the 'wxuser' preference as data.
                        wechatState = datas.getString("state");
                        wechatBackUrl = datas.getString("wxbackurl");
                        if (datas.getString("Login_Wechat").equals("14")) {
                            if (wechatState.equals("") || wechatBackUrl.equals("")) {

                            } else {
                                // With code "14" and both values non-empty, an auth request with
                                // the userinfo scope and a timestamp as its own state goes to the
                                // WeChat app; if the app is not installed, a toast is shown
                                // instead.
                                if (MyApp.wxApi.isWXAppInstalled()) {
                                    SendAuth.Req req = new SendAuth.Req();
                                    req.scope = "snsapi_userinfo";//固定写法
                                    req.state = String.valueOf(System.currentTimeMillis());//验证标示，为时间戳随机值
                                    MyApp.wxApi.sendReq(req);
                                } else {
                                    ToastUtil.showToast(LoginActivity.this, "您手机未安装客户端");
                                }
                            }
                        }
                    } else if (mData.has("Login_qqchat") && mData.has("state") && mData.has("qq_backurl")) {
                        // Kept for qqUserInfoListener, which builds the redirect from them. Code
                        // "23" with both values non-empty starts the SDK login with scope "all",
                        // and the result comes back through onActivityResult.
                        qqState = datas.getString("state");
                        qqBackUrl = datas.getString("qq_backurl");
                        if (datas.getString("Login_qqchat").equals("23")) {
                            if (qqState.equals("") || qqBackUrl.equals("")) {
                            } else
                                MyApp.qqSession.login(LoginActivity.this, "all", qqLoginListener);
                        }
                    } else if (mData.has("Confirm_payment") && mData.has("payment_URL")) {
                        // Code "22" saves payment_URL asynchronously; shouldOverrideUrlLoading and
                        // onResume load it, decoded, at the second payment step and then remove
                        // it.
                        if (datas.getString("Confirm_payment").equals("22")) {
                            PrefUtil.putStringAsync("payment_url", datas.getString("payment_URL"), LoginActivity.this);
                        }
                    } else if (mData.has("Pay_down")) {
                        if (datas.getString("Pay_down").equals("26")) {
                            // Code "26" requests the stream for the watch id kept from an earlier
                            // Play_startlive call, with no filters. On status 1 the page returns
                            // to the home page and PlvideoActivity starts; otherwise the server's
                            // msg is shown as a toast.
                            String mPlayOpenUrl = LiveApi.buildSignedOpenUrl("http://stream.example//Api/Rtmp", watch, LoginActivity.this, "", "", "");
                            String playopen = LiveApi.requestText(LoginActivity.this, mPlayOpenUrl);
                            JSONObject playjson = new JSONObject(playopen);
                            JSONObject playPJson = new JSONObject(playopen);
                            if (playPJson.has("status") && playPJson.has("msg") && playPJson.has("rtmp")) {
                                int mPlayOpenSta = playjson.getInt("status");
                                String mPlayOpenMesg = playjson.getString("msg");
                                String mPlayOpenRtmp = playjson.getString("rtmp");
                                if (mPlayOpenSta == 1) {
                                    LoginActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loginWeb.loadUrl("http://stream.example//Home/Home");

                                        }
                                    });
                                    Intent intent = new Intent(LoginActivity.this, PlvideoActivity.class);
                                    intent.putExtra("rtmp", mPlayOpenRtmp);
                                    intent.putExtra("watch", watch);
                                    startActivity(intent);
                                } else {
                                    ToastUtil.showToast(LoginActivity.this, mPlayOpenMesg);
                                }
                            }
                        }
                    } else if (mData.has("Play_startlive") && mData.has("watch")) {
                        // Reached only when the five-key Play_startlive test above failed. Code
                        // "7" removes 'str1', which ends form mode in shouldOverrideUrlLoading,
                        // then handles statuses 3 and 1 as the full branch does, but without
                        // filters.
                        String play = datas.getString("Play_startlive");
                        watch = datas.getString("watch");
                        if (play.equals("7")) {
                            //清除pay的接口
                            PrefUtil.removePref("str1", LoginActivity.this);
                            //根据ID和时效后去播放的地址
                            String mPlayOpenUrl = LiveApi.buildSignedOpenUrl("http://stream.example//Api/Rtmp", watch, LoginActivity.this, "", "", "");
                            String playopen = LiveApi.requestText(LoginActivity.this, mPlayOpenUrl);
                            JSONObject playjson = new JSONObject(playopen);
                            JSONObject playPJson = new JSONObject(playopen);
                            int playsts = playjson.getInt("status");
                            if (playsts == 3) {
                                //直播已结束
                                LoginActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loginWeb.loadUrl("http://stream.example//Home/Watch/end?buid=" + watch);
                                    }
                                });
                            } else {
                                if (playPJson.has("status") && playPJson.has("msg") && playPJson.has("rtmp")) {
                                    int mPlayOpenSta = playjson.getInt("status");
                                    String mPlayOpenMesg = playjson.getString("msg");
                                    String mPlayOpenRtmp = playjson.getString("rtmp");
                                    if (mPlayOpenSta == 1) {
                                        Intent i = new Intent(LoginActivity.this, PlvideoActivity.class);
                                        i.putExtra("rtmp", mPlayOpenRtmp);
                                        i.putExtra("watch", watch);
                                        startActivity(i);
                                    }
                                }
                            }


                        }
                    } else if (mData.has("Chongbnag") && mData.has("watch") && mData.has("warp")) {
                        // Replay code "19". A warp value of "undefined", empty or "souvenir" is
                        // sent to the player as empty, and any other value is passed unchanged.
                        // Status 1 opens PlvideoActivity with rtmp, watch and warp; other statuses
                        // show the server's msg.
                        String mReplay = datas.getString("Chongbnag");
                        String watch = datas.getString("watch");
                        String warp = datas.getString("warp");
                        Log.e("warp--", warp);
                        if (warp.equals("undefined") || warp.equals("") || warp == null) {
                            warp = "";
                        } else if (warp.equals("souvenir")) {
                            warp = "";
                        }
                        if (mReplay.equals("19")) {
                            String mPlayOpenUrl = LiveApi.buildSignedOpenUrl("http://stream.example//Api/Rtmp", watch, LoginActivity.this, "", "", "");
                            String playopen = LiveApi.requestText(LoginActivity.this, mPlayOpenUrl);
                            JSONObject playjson = new JSONObject(playopen);
                            JSONObject playPJson = new JSONObject(playopen);
                            if (playPJson.has("status") && playPJson.has("msg") && playPJson.has("rtmp")) {
                                int mPlayOpenSta = playjson.getInt("status");
                                String mPlayOpenMesg = playjson.getString("msg");
                                String mPlayOpenRtmp = playjson.getString("rtmp");
                                if (mPlayOpenSta == 1) {
                                    Intent intent = new Intent(LoginActivity.this, PlvideoActivity.class);
                                    intent.putExtra("rtmp", mPlayOpenRtmp);
                                    intent.putExtra("watch", watch);
                                    intent.putExtra("warp", warp);
                                    startActivity(intent);
                                } else {
                                    ToastUtil.showToast(LoginActivity.this, mPlayOpenMesg);
                                }
                            }
                        }
                    } else if (mData.has("Chat_list")) {
                        String s = datas.getString("Chat_list");
                        // Code "27" stores before_url in preferences, then opens MsgListActivity.
                        if (s.equals("27")) {
                            String url = datas.getString("before_url");
                            Log.e("callAndroid_before_url ", url);
                            PrefUtil.putStringAsync("before_url", url, LoginActivity.this);
                            Intent intent = new Intent(LoginActivity.this, MsgListActivity.class);
                            LoginActivity.this.startActivity(intent);
                        }
                    } else if (mData.has("Chat_msg") && mData.has("Merchant")) {
                        // Code "28" logs into IM again with the saved uid, then looks up the
                        // Merchant user. MsgDetailsActivity opens only when both calls report 0,
                        // with that user's name, app key and nickname as the conversation target.
                        if (datas.getString("Chat_msg").equals("28")) {
                            final String merchant = datas.getString("Merchant");

                            final String uid = PrefUtil.getString("uid", "0", LoginActivity.this);
                            Log.e("callAndroid: ", uid);
                            JMessageClient.login("boyou" + uid, "<IM_PASSWORD>", new BasicCallback() {
                                @Override
                                public void gotResult(int i, String s) {
                                    Log.e("gotResult_login: ", i + "-------------" + s);
                                    if (i == 0) {

                                        JMessageClient.getUserInfo(merchant, new GetUserInfoCallback() {
                                            @Override
                                            public void gotResult(int i, String s, UserInfo userInfo) {
                                                if (i != 0) {
                                                    return;
                                                }
                                                Intent intent = new Intent(LoginActivity.this, MsgDetailsActivity.class);
                                                intent.putExtra("targetId", userInfo.getUserName());
                                                intent.putExtra("targetAppKey", userInfo.getAppKey());
                                                intent.putExtra("conv_tittle", userInfo.getNickname());
                                                LoginActivity.this.startActivity(intent);
                                            }
                                        });

                                    }
                                }
                            });

                        }
                    } else if (mData.has("Record_video")) {
                        // Code "29" only opens VideoActivity; nothing is sent back to the page
                        // here.
                        if (datas.getString("Record_video").equals("29")) {
                            Intent intent = new Intent(LoginActivity.this, VideoActivity.class);
                            startActivity(intent);
                        }
                    } else if (mData.has("Short_video")) {
                        if (datas.getString("Short_video").equals("30")) {
                            // Code "30" makes a thumbnail of the video at fileName (kind 1 is
                            // ThumbnailUtils.MINI_KIND), compresses it, encodes it as base64 JPEG
                            // at quality 100 and passes it as a data URL to the page's show_pic
                            // function.
                            Bitmap originBitmap = ThumbnailUtils.createVideoThumbnail(fileName, 1);
                            Bitmap bitmap = ImageUtil.compressImage(originBitmap);
                            String base64 = ImageUtil.bitmapToBase64(bitmap, 100);
                            base64 = "data:image/jpeg;base64," + base64;
                            final String finalBase = base64;
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginWeb.loadUrl("javascript:show_pic (\"" + finalBase + "\")");
                                }
                            });
                        }
                    } else if (mData.has("Video_issue") && mData.has("issue")) {
                        if (datas.getString("Video_issue").equals("31")) {
                            // Code "31" reads the post fields from the nested issue object, saves
                            // a compressed thumbnail of fileName to a file, and hands the file
                            // path, the video path, the fields and the WebView to
                            // LiveApi.requestQiniuToken.
                            JSONObject issue = datas.getJSONObject("issue");
                            String isPrivate = issue.getString("private");
                            String p_u_id = issue.getString("p_u_id");
                            String p_list = issue.getString("p_list");
                            String detail_addr = issue.getString("detail_addr");
                            String a_u_id = issue.getString("a_u_id");
                            String city = issue.getString("city");
                            String address = issue.getString("address");
                            String content = issue.getString("content");
                            String u_id = issue.getString("u_id");
                            Bitmap originBitmap = ThumbnailUtils.createVideoThumbnail(fileName, 1);
                            Bitmap bitmap = ImageUtil.compressImage(originBitmap);
                            String savePath = ImageUtil.saveBitmap(bitmap, LoginActivity.this);

                            LiveApi.requestQiniuToken(LoginActivity.this, savePath, fileName, isPrivate, p_u_id, p_list, detail_addr, a_u_id, city, address, content, u_id, loginWeb);
                        }
                    }
                } catch (Exception e) {
                    // Also a failed request: requestText has answered null and toasted the error
                    e.printStackTrace();
                }

            }
        }, "myObj");
        // Initial page. onCreate may replace it right away with a URL taken from the Intent.
        loginWeb.loadUrl("http://stream.example/");
    }

    /**
     * Binding comes before setupWebView because loginWeb is injected by ButterKnife. The Intent
     * extras are checked in a fixed order and only the first one present is loaded: 'name'
     * (URL-decoded), 'play_down', 'msgurl', then 'msg_url' as a path on the stream host. If none
     * is present, the home page from setupWebView stays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setUnbinder(ButterKnife.bind(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hides the status bar on KitKat and later; the keyboard listener below receives this
            // window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ScreenUtil.registerKeyboardListener(parentLayout, loginWeb, getWindow(), this);

        setupWebView();
        Intent intent = getIntent();
        String weburl = intent.getStringExtra("name");
        String playUrl = intent.getStringExtra("play_down");
        String chat_url = intent.getStringExtra("msgurl");
        String push_url = intent.getStringExtra("msg_url");
        // Read after setupWebView, which is fine because the bridge reads fileName only when a
        // later video message arrives.
        fileName = intent.getStringExtra("mFileName");
        if (weburl != null) {
            try {
                // An unsupported charset name would only print the stack trace and leave the home
                // page loaded.
                String decode = URLDecoder.decode(weburl, "Utf-8");
                Log.e("decode", decode);
                loginWeb.loadUrl(decode);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (playUrl != null) {
            loginWeb.loadUrl(playUrl);
        } else if (chat_url != null) {
            Log.e("onCreate_msgurl ", chat_url);
            loginWeb.loadUrl(chat_url);
        } else if (push_url != null) {
            loginWeb.loadUrl("http://stream.example/" + push_url);
        }
        // Runs after the first page has been requested, so a dialog shown here appears over the
        // WebView.
        checkUpdate();

    }

    /**
     * Reads version data cached in preferences and offers an update only when the installed number
     * is lower than the latest and 'update_bl' is still true. Example: app_i "5", app_j "3" and
     * update_bl true show the dialog; with the defaults both numbers are 0 and nothing is shown.
     * Both values must be integer text, since parseInt throws otherwise.
     */
    private void checkUpdate() {

        final String latestVersion = PrefUtil.getString("app_i", "0", this);
        final String installedVersion = PrefUtil.getString("app_j", "0", this);
        final String comment = PrefUtil.getString("app_comment", "0", this);
        final String url = PrefUtil.getString("app_url", "0", this);
        final String versionCode = PrefUtil.getString("app_versionCode", "0", this);
        final boolean update = PrefUtil.getBoolean("update_bl",true,this);

        int latest = Integer.parseInt(latestVersion);
        int installed = Integer.parseInt(installedVersion);
        Log.e("requestUpdate: ", latestVersion + "=======" + installedVersion + "========" + comment + "=========" + url + "==========" + versionCode);

        if ((installed < latest) && (update)) {

            AlertDialog.Builder build = new AlertDialog.Builder(LoginActivity.this);
            build.setTitle("发现新版本");
            build.setMessage(comment);
            // Starts the download with the cached URL and version code, which must also parse as
            // an integer; a new WebView is created for UpdateUtil on every click.
            build.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 点击确定按钮的事件
                    UpdateUtil.downloadUpdate(LoginActivity.this, url, Integer.parseInt(versionCode), new WebView(LoginActivity.this));
                }
            });
            // Cancelling records the installed version under 'update_j' and sets 'update_bl' to
            // false, so later launches skip the dialog until that flag becomes true again.
            build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrefUtil.putStringAsync("update_j", installedVersion, LoginActivity.this);
                    PrefUtil.putBoolean("update_bl",false,LoginActivity.this);
                }
            });

            // Back or a touch outside dismisses the dialog without either button, leaving
            // update_bl true so the dialog can return on the next launch.
            build.setCancelable(true);
            AlertDialog dialog = build.create();
            dialog.show();
        }
    }

    // Periodically reports the unread message count
    private Handler handler = new Handler();
    /**
     * Reschedules itself before any check, so the 3-second chain keeps running even while uid is
     * empty; only onDestroy stops it. Each run reports the current unread count for the prefixed
     * uid, and the first run comes 30 seconds after an IM login succeeds in callAndroid.
     */
    private Runnable unreadPoller = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 3000);

            String uid = PrefUtil.getString("uid", "0", LoginActivity.this);
            Log.e("runnable_uid: ", uid);
            if (uid == null || uid.equals("")) {
                return;
            }

            int unReadMsgCnt = JMessageClient.getAllUnReadMsgCount();
            Log.e("login: ", unReadMsgCnt + "");
            LiveApi.reportMessageCount(unReadMsgCnt + "", "boyou" + uid);


        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending run so the poller stops together with the activity.
        handler.removeCallbacks(unreadPoller);
    }


    /**
     * Back steps through the WebView history first; only when there is no earlier page does the
     * key fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (loginWeb.canGoBack()) {
                loginWeb.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloads the page on every return, then delivers at most one preference result, checked in
     * this order: image_path to show_pic, image_paths to person_img, wxuser to the WeChat back
     * URL, payment_url to the payment step. The first three are removed after use so each is
     * delivered once; the text "0" means absent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loginWeb.reload();
        String wxuser = PrefUtil.getString("wxuser", "0", this);
        String image_paths = PrefUtil.getString("image_paths", "0", this);
        String image_path = PrefUtil.getString("image_path", "0", this);
        String balanceUrl = PrefUtil.getString("payment_url", "0", this);
        String balan = TextUtil.urlDecode(balanceUrl);
        if (!(image_path.equals("0")) && (image_path != null)) {
            Log.e("image_path: ", image_path);
            loginWeb.loadUrl("javascript:show_pic(\"" + image_path + "\")");
            PrefUtil.removePref("image_path", this);
        } else if (!(image_paths.equals("0")) && (image_paths != null)) {
            Log.e("image_paths: ", image_paths);
            loginWeb.loadUrl("javascript:person_img(\"" + image_paths + "\")");
            PrefUtil.removePref("image_paths", this);
        } else if (!wxuser.equals("0") && (wxuser != null)) {
            final String backUrl = TextUtil.urlDecode(wechatBackUrl);
            // Example: wxbackurl decoding to /wx/back, state s and wxuser d give
            // /wx/back?code=s&data=d.
            loginWeb.loadUrl(backUrl + "?code=" + wechatState + "&data=" + wxuser);
            PrefUtil.removePref("wxuser", this);
        } else if (!balan.equals("0") && (balan != null)) {
            if (currentUrl.startsWith("alipays://")) {
                if (paymentPending) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                startActivity(intent);
                paymentPending = true;
                return;
            } else if (currentUrl.startsWith("weixin://wap/pay?") && !paymentPending) {
                if (paymentPending) return;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
                startActivity(intent);
                paymentPending = true;
                return;
            }
            loginWeb.loadUrl(balan);
            PrefUtil.removePref("payment_url", this);
            paymentPending = false;
        }
    }


    // =======================QQ============================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the QQ SDK with qqLoginListener as the listener for the login
        // started from the bridge.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
    }

    /**
     * The full reply is saved as 'qqone' for qqUserInfoListener. On ret 0, the open id and token
     * go into the shared session, the token is posted to the server with the page's state, the
     * union id is fetched, and the user info request starts with qqUserInfoListener as its
     * callback.
     */
    IUiListener qqLoginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            if (response == null) {
                return;
            }
            try {
                JSONObject jsonResponse = (JSONObject) response;
                int ret = jsonResponse.getInt("ret");
                PrefUtil.putStringAsync("qqone", String.valueOf(jsonResponse), LoginActivity.this);
                if (ret == 0) {
                    String openId = jsonResponse.getString("openid");
                    String accessToken = jsonResponse.getString("access_token");
                    String expiresIn = jsonResponse.getString("expires_in");
                    MyApp.qqSession.setOpenId(openId);
                    MyApp.qqSession.setAccessToken(accessToken, expiresIn);
                    LiveApi.postQqToken(LoginActivity.this, accessToken, qqState);
                    LiveApi.fetchQqUnionId(accessToken, LoginActivity.this);

                    QqUserInfoRequest requestUserInfo = new QqUserInfoRequest(LoginActivity.this, MyApp.qqSession.getQQToken());
                    requestUserInfo.requestUserInfo(qqUserInfoListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Errors and cancels are ignored, so the page gets no callback and stays where it was.
        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {
        }
    };
    /**
     * Stops if 'qqone' or 'unionid' is still "0". Otherwise it joins three JSON texts into one and
     * sends the result to the page.
     */
    IUiListener qqUserInfoListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            if (response == null) {
                return;
            }
            try {
                JSONObject qqTwo = (JSONObject) response;
                String userInfoText = String.valueOf(qqTwo);
                String qqAll = PrefUtil.getString("qqone", "0", LoginActivity.this);
                String qqUnionId = PrefUtil.getString("unionid", "0", LoginActivity.this);
                if (qqAll.equals("0") || qqUnionId.equals("0")) {
                    return;
                } else {
                    // Trims braces and joins with commas. Example: qqone {"ret":0}, user info
                    // {"nickname":"n"} and unionid {"unionid":"u"} give
                    // {"ret":0,"nickname":"n","unionid":"u"}.
                    String loginFields = qqAll.substring(0, qqAll.length() - 1);
                    String userInfoFields = userInfoText.substring(1, userInfoText.length() - 1);
                    String unionIdFields = qqUnionId.substring(1, qqUnionId.length());
                    String all = loginFields + "," + userInfoFields + "," + unionIdFields;

                    // The one-argument URLEncoder.encode uses the platform default charset.
                    String encodedData = URLEncoder.encode(all);
                    try {
                        JSONObject qq_all_json = new JSONObject(qqAll);
                        String qq_open_token = qq_all_json.getString("access_token");
                        String backUrl = URLDecoder.decode(qqBackUrl, "Utf-8");
                        // The page receives the stored QQ state as code, the access token from
                        // 'qqone' as token, and the merged text as data, all on the decoded
                        // qq_backurl.
                        loginWeb.loadUrl(backUrl + "?code=" + qqState + "&token=" + qq_open_token + "&data=" + encodedData);
                        PrefUtil.removePref("qqtwo", LoginActivity.this);
                        // unionid is removed so that the next QQ login stops at the check above
                        // until a new union id is stored.
                        PrefUtil.removePref("unionid", LoginActivity.this);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError) {

        }

        // Cancelling the user info request leaves the page without a redirect.
        @Override
        public void onCancel() {
        }
    };


}
