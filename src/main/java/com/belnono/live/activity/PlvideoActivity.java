/*
 * Plays a stream whose URL arrives in the launch intent, while a WebView shows the site's watch
 * page and a JavaScript bridge turns JSON messages from that page into navigation, sharing or a
 * payment hand-off. onCreate reads the intent extras and classifies the stream by its first four
 * characters. For rtmp it starts a 30-second refresh report loop; for anything else it requests
 * and then reads a stored width and height. initPlayer uses that result to configure the player
 * and pick a display mode, and loadPage wires up and loads the page. The shared streamType later
 * decides whether the loop must be removed and whether finished or failed playback opens the end
 * page.
 */
package com.belnono.live.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.util.ImageUtil;
import app.util.LiveApi;
import app.util.ScreenUtil;
import app.util.WeChatShareUtil;
import app.util.PrefUtil;
import app.util.ToastUtil;
import app.util.TextUtil;
import app.util.WebSettingsUtil;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnono.live.R;
import com.belnono.live.base.BaseActivity;
import com.belnono.live.utills.weight.PlaybackControlView;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnAudioFrameListener;
import com.pili.pldroid.player.PLOnBufferingUpdateListener;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PlvideoActivity extends BaseActivity {

    @BindView(R.id.pl_void)
    LinearLayout parentLayout;
    @BindView(R.id.plvideo_web)
    WebView plvideoWeb;

    private PLVideoTextureView videoView;
    /**
     * All of these are set once in onCreate; streamType holds the first four characters of the
     * stream URL and is compared against "rtmp" throughout. The two size strings stay null on the
     * rtmp path.
     */
    private String warpId, types, city, channel, streamType, streamWidth, streamHeight;
    private String watchId;
    private PlaybackControlView mediaController;
    /**
     * Current playback rate, changed in 0.25 steps by the controller and kept between 0.5 and 2.0.
     */
    private float playSpeed = 1.0f;
    // Host of the page the WebView shows; the bridge answers only the app's own site
    private volatile String pageHost;

    /**
     * Created on the UI thread, so scoutRunnable runs there.
     */
    private Handler handler = new Handler();

    // 周期调用获取 url 的数据
    private Runnable scoutRunnable = new Runnable() {
        // Re-posts itself before reporting, so the report repeats every 30 seconds until some path
        // calls removeCallbacks. Each of back, completion, IO error, several bridge commands and
        // onDestroy does so.
        @Override
        public void run() {
            handler.postDelayed(this, 30 * 1000);
            String url = "http://live.belnono.com//Api/Rtmp/scout";
            LiveApi.reportWatchRefresh(url, watchId, PlvideoActivity.this);
        }
    };

    /**
     * The watchId parameter shadows the field with the same value. The bridge must be added before
     * loadUrl so the first page can already call myObj.
     */
    private void loadPage(String watchId) {

        WebSettingsUtil.apply(this, plvideoWeb);
        // onPageStarted records the host of each page as it starts, which is what callAndroid
        // checks.
        plvideoWeb.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageHost = Uri.parse(url).getHost();
            }

            // Every link is loaded in this same WebView and true is returned, so navigation never
            // leaves to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                plvideoWeb.loadUrl(url);
                Log.e("---plvideo-uil", url);
                return true;
            }
        });

        plvideoWeb.addJavascriptInterface(new Object() {
            // Runs on a WebView background thread, not the UI thread. The else-if chain means only
            // the first key set present in the message is handled, in the order shown.
            @JavascriptInterface
            public void callAndroid(String str) {
                // Compares only the host, so any scheme or path on that host is accepted.
                if (!"live.belnono.com".equals(pageHost)) {
                    return;
                }

                Log.e("----start_live", str);

                // A malformed message or a missing key read with getString throws JSONException,
                // which the outer catch logs and otherwise ignores.
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    // Example: {"Play_endlive":"8","home_url":"<encoded url>"} decodes home_url
                    // and opens LoginActivity with it as "name". Any other Play_endlive value does
                    // nothing.
                    if (jsonObject.has("Play_endlive") && jsonObject.has("home_url")) {
                        String play = jsonObject.getString("Play_endlive");
                        String home_url = jsonObject.getString("home_url");

                        // URLDecoder looks up the charset name case-insensitively, so "Utf-8"
                        // resolves to UTF-8 and the UnsupportedEncodingException branch is not
                        // reached in practice.
                        try {
                            String url = URLDecoder.decode(home_url, "Utf-8");
                            Log.e("-------", url);
                            if (play.equals("8")) {
                                // The refresh loop runs only for rtmp streams, so only they need
                                // it removed before leaving.
                                if (streamType.equals("rtmp")) {
                                    handler.removeCallbacks(scoutRunnable);
                                }
                                Intent intent = new Intent(PlvideoActivity.this, LoginActivity.class);
                                intent.putExtra("name", url);
                                startActivity(intent);
                                finish();
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    } else if (jsonObject.has("Anchor_person") && jsonObject.has("watch")) {

                        String anchor_person = jsonObject.getString("Anchor_person");
                        String watch = jsonObject.getString("watch");
                        if (anchor_person.equals("9")) {
                            try {
                                String watchUrl = URLDecoder.decode(watch, "Utf-8");
                                Log.e("-------", watchUrl);
                                Intent intent = new Intent(PlvideoActivity.this, LoginActivity.class);
                                intent.putExtra("name", watchUrl);
                                startActivity(intent);
                                finish();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (jsonObject.has("share_watch") && jsonObject.has("share_title") && jsonObject.has("share_description") &&
                            jsonObject.has("share_avatar") && jsonObject.has("share_url")) {


                        String share_url = TextUtil.urlDecode(jsonObject.getString("share_url"));
                        String share_avatar = TextUtil.urlDecode(jsonObject.getString("share_avatar"));
                        String shareFrom = jsonObject.getString("share_watch");
                        String shareTitle = jsonObject.getString("share_title");
                        String shareBody = jsonObject.getString("share_description");

                        // The avatar bitmap is fetched before the share target is checked, so it
                        // is downloaded even when the value matches neither 20 nor 21.
                        Bitmap bitmap = ImageUtil.downloadBitmap(share_avatar);

                        // share_watch "20" passes 0 and "21" passes 1 as the utility's first
                        // argument; a trailing space is appended to the title and body. Other
                        // values share nothing.
                        if (shareFrom.equals("20")) {
                            WeChatShareUtil.shareWebpage(0, share_url, shareTitle + " ", shareBody + " ", bitmap);
                        } else if (shareFrom.equals("21")) {
                            WeChatShareUtil.shareWebpage(1, share_url, shareTitle + " ", shareBody + " ", bitmap);
                        }

                    } else if (jsonObject.has("Plvideo_personal") && jsonObject.has("personal")) {
                        String person = jsonObject.getString("Plvideo_personal");
                        String personal = jsonObject.getString("personal");
                        try {
                            String personal_url = URLDecoder.decode(personal, "Utf-8");
                            Log.e("-------", personal_url);
                            if (person.equals("16")) {
                                Intent intent = new Intent(PlvideoActivity.this, LoginActivity.class);
                                intent.putExtra("name", personal_url);
                                startActivity(intent);
                                finish();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    } else if (jsonObject.has("Recharge") && jsonObject.has("type") && jsonObject.has("uid") && jsonObject.has("money")
                            && jsonObject.has("rechargegoods")) {

                        String type = jsonObject.getString("type");
                        String uid = jsonObject.getString("uid");
                        String userMoney = jsonObject.getString("money");
                        String rechargegoods = jsonObject.getString("rechargegoods");
                        String recharge_str = jsonObject.getString("Recharge");
                        if (recharge_str.equals("17")) {   //充值
                            // Values are joined without encoding, e.g. type 1, uid 42, money 10
                            // and goods a give "type=1&uid=42&money=10&rechargegoods=a". The
                            // string is both stored under "str1" and passed as the "str" extra
                            // with the payment URL and uid.
                            String id = "type=" + type + "&uid=" + uid + "&money=" + userMoney + "&rechargegoods=" + rechargegoods;
                            PrefUtil.putString("str1", id, PlvideoActivity.this);
                            Log.e("-------TAG", "callAndroid: " + id);
                            Intent intent = new Intent(PlvideoActivity.this, LoginActivity.class);
                            intent.putExtra("payment", "http://live.belnono.com//Home/pay/payment");
                            intent.putExtra("str", id);
                            intent.putExtra("uid", uid);
                            startActivity(intent);
                            if (streamType.equals("rtmp")) {
                                handler.removeCallbacks(scoutRunnable);
                            }
                            finish();
                        }
                    } else if (jsonObject.has("Bangdan")) {

                        String bangdan = jsonObject.getString("Bangdan");
                        //榜单
                        String bangdanUrl = jsonObject.getString("Bangdan_url");
                        if (bangdan.equals("18")) {
                            Intent intent = new Intent(PlvideoActivity.this, LoginActivity.class);
                            intent.putExtra("name", bangdanUrl);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }, "myObj");

        // The warp parameter is added only when the intent supplied one. A null channel, types or
        // city is concatenated as the text "null".
        if (warpId != null) {
            plvideoWeb.loadUrl("http://live.belnono.com//Home/Watch?uid=" + watchId + "&warp=" + warpId + "&channel=" + channel + "&types=" + types + "&city=" + city);
            Log.e("-------TAG", "http://live.belnono.com//Home/Watch?uid=" + watchId + "&warp=" + warpId + "&channel=" + channel + "&types=" + types + "&city=" + city);
        } else {
            plvideoWeb.loadUrl("http://live.belnono.com//Home/Watch?uid=" + watchId + "&channel=" + channel + "&types=" + types + "&city=" + city);
            Log.e("-------TAG", "http://live.belnono.com//Home/Watch?uid=" + watchId + "&channel=" + channel + "&types=" + types + "&city=" + city);
        }
    }

    /**
     * Needs streamType and, for non-rtmp streams, the size strings to be set before it runs, which
     * onCreate's ordering provides.
     */
    private void initPlayer(String streams_url) {
        videoView = findViewById(R.id.VideoView);
        View loadingView = findViewById(R.id.LoadingView);
        videoView.setBufferingIndicator(loadingView);
        View coverView = findViewById(R.id.CoverView);
        videoView.setCoverView(coverView);

        // Set some listeners
        videoView.setOnInfoListener(infoListener);
        videoView.setOnVideoSizeChangedListener(videoSizeListener);
        videoView.setOnBufferingUpdateListener(bufferingListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnAudioFrameListener(audioFrameListener);

        // Both the connect timeout and the cache buffer duration are given in milliseconds, 10
        // seconds each.
        AVOptions options = new AVOptions();
        options.setInteger("timeout", 10 * 1000);
        options.setInteger("cache-buffer-duration", 10 * 1000);

        options.setInteger("mediacodec", 2);
        options.setInteger("live-streaming", 1);

        options.setInteger("video-data-callback", 1);
        options.setInteger("fast-open", 1);
        videoView.setAVOptions(options);

        videoView.setVideoPath(streams_url);
        // Looping comes from the optional "loop" extra and is off when it is absent.
        videoView.setLooping(getIntent().getBooleanExtra("loop", false));
        mediaController = new PlaybackControlView(this);
        videoView.setMediaController(mediaController);
        mediaController.setOnClickSpeedAdjustListener(new PlaybackControlView.OnSpeedAdjustListener() {
            @Override
            public void onSpeedIncrease() {
                // Clamped step: from 1.0, four increases give 1.25, 1.5, 1.75, 2.0, and a fifth
                // stays at 2.0.
                playSpeed = Math.min(2.0f, playSpeed + 0.25f);
                videoView.setPlaySpeed(playSpeed);
            }

            @Override
            public void onPlayPauseTapped() {
            }

            @Override
            public void onSpeedDecrease() {
                // From 1.0, decreases give 0.75, then 0.5, then stay at 0.5.
                playSpeed = Math.max(0.5f, playSpeed - 0.25f);
                videoView.setPlaySpeed(playSpeed);
            }
        });

        Log.e("-------TAG", "streams_width=" + streamWidth + "----streams_height=" + streamHeight);

        // rtmp streams always get mode 2 and never consult the stored size.
        if (streamType.equals("rtmp")) {

            videoView.setDisplayAspectRatio(2);
            Log.e("-------TAG", "STRH =" + streamType);
        } else if (streamWidth != null && streamHeight != null) {
            // A single-space value skips the choice and keeps the player's default mode. The
            // defaults from readStreamSize are "0", which reach the comparison below.
            if (!streamWidth.equals(" ") && !streamHeight.equals(" ")) {
                int streams_width = Integer.parseInt(streamWidth);
                int streams_height = Integer.parseInt(streamHeight);
                // Example: width 720 and height 1280 choose mode 2, while 1280 by 720, or 0 by 0
                // from the defaults, choose mode 1 because the difference is not negative.
                if (streams_height > streams_width) { //高>宽
                    videoView.setDisplayAspectRatio(2);
                    Log.e("-------TAG", "init_playview: " + streams_height + ">" + streams_width);
                } else if (streams_width - streams_height >= 0) { //宽-高>=0
                    videoView.setDisplayAspectRatio(1);
                    Log.e("-------TAG", "init_playview: " + streams_width + "-" + streams_height + ">=" + 0);
                }
            }
        }

        // The stored pair is removed after use, so the next launch of this screen cannot read
        // these sizes.
        PrefUtil.removePref("streams_width", this);
        PrefUtil.removePref("streams_height", this);

    }

    /**
     * Reads the values immediately after fetchStreamSize is called, with "0" when a key is absent.
     */
    private void readStreamSize() {
        streamWidth = PrefUtil.getString("streams_width", "0", this);
        streamHeight = PrefUtil.getString("streams_height", "0", this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String ZFB_result = bundle.getString("second");
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pl_video);
        ButterKnife.bind(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Translucent navigation bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // The "rtmp" extra must be non-null and at least four characters long, since the
        // substrings below index into it.
        String streams_url = getIntent().getStringExtra("rtmp");
        watchId = getIntent().getStringExtra("watch");
        warpId = getIntent().getStringExtra("warp");
        channel = getIntent().getStringExtra("channel");
        types = getIntent().getStringExtra("types");
        city = getIntent().getStringExtra("city");

        Log.e("-----rtmp", streams_url);

        // Takes the fourth character from the end. For a URL ending in "?v=1" this is "?", so that
        // four-character suffix is treated as a query to strip.
        String queryMark = streams_url.substring(streams_url.length() - 4, streams_url.length() - 3);
        streamType = streams_url.substring(0, 4);
        Log.e("-------TAG", streams_url);
        Log.e("-------TAG", streamType);
        Log.e("-------TAG", "------" + queryMark);

        // rtmp streams report once right away and then every 30 seconds through scoutRunnable.
        if (streamType.equals("rtmp")) {
            String url = "http://live.belnono.com//Api/Rtmp/scout";
            LiveApi.reportWatchRefresh(url, watchId, this);
            handler.postDelayed(scoutRunnable, 30 * 1000);
        } else {
            if (queryMark.equals("?")) {
                // Example: ".../a.flv?v=1" becomes ".../a.flv", and the size request goes to
                // ".../a.flv?avinfo".
                String baseUrl = streams_url.substring(0, streams_url.length() - 4);
                Log.e("-------TAG", "---v=1---" + baseUrl);
                String url = baseUrl + "?avinfo";
                LiveApi.fetchStreamSize(url, this);
                Log.e("-------TAG", "url-?--" + url);
                readStreamSize();
            } else {
                // Always true in this else branch, so the whole URL gets "?avinfo" appended.
                if (!queryMark.equals("?")) {
                    String url = streams_url + "?avinfo";
                    LiveApi.fetchStreamSize(url, this);
                    Log.e("-------TAG", "url---" + url);
                    readStreamSize();
                }
            }
        }

        // The player is set up before the page, so the bridge's later references to streamType and
        // the handler see their final values.
        initPlayer(streams_url);
        loadPage(watchId);
        ScreenUtil.registerKeyboardListener(parentLayout, plvideoWeb, getWindow(), this);

    }

    /**
     * Only rtmp streams leave for the end page with the watched id; other streams just show the
     * toast and stay on this screen.
     */
    private PLOnCompletionListener completionListener = new PLOnCompletionListener() {
        @Override
        public void onCompletion() {
            Log.i("-------TAG", "Play Completed !");
            ToastUtil.showToast(PlvideoActivity.this, "播放结束");
            if (streamType.equals("rtmp")) {
                handler.removeCallbacks(scoutRunnable);
                Intent intent = new Intent(PlvideoActivity.this, LoginActivity.class);
                intent.putExtra("play_down", "http://live.belnono.com//Home/Watch/end?buid=" + watchId);
                startActivity(intent);
                finish();
            }

        }
    };

    private PLOnInfoListener infoListener = new PLOnInfoListener() {

        @Override
        public void onInfo(int what, int extra) {
            Log.i("-------TAG", "OnInfo, what = " + what + ", extra = " + extra);
            String visInfo;
            // Known codes are mapped to a readable line for the log; any code without a case
            // returns before the second log call.
            switch (what) {
                case 10004:
                    visInfo = "video frame rendering, ts = " + extra;
                    break;
                case 10005:
                    visInfo = "audio frame rendering, ts = " + extra;
                    break;
                case 10003:
                    visInfo = "Gop Time: " + extra;
                    break;
                case 802:
                    visInfo = "Hardware decoding failure, switching software decoding!";
                    break;
                case MEDIA_INFO_METADATA:
                    visInfo = videoView.getMetadata().toString();
                    break;
                case MEDIA_INFO_LOOP_DONE:
                    visInfo = "Loop done";
                    break;
                case 901:
                    visInfo = "Cache done";
                    break;
                case MEDIA_INFO_STATE_PAUSED:
                    visInfo = "State paused";
                    break;
                case MEDIA_INFO_STATE_RELEASED:
                    visInfo = "State released";
                    break;
                case MEDIA_INFO_VIDEO_RENDERING_START:
                    visInfo = "Response: " + videoView.getResponseInfo();
                    break;
                case 10001:
                    visInfo = "Rotation changed: " + extra;
                    break;
                case MEDIA_INFO_CONNECTED:
                    visInfo = "Connected !";
                    break;
                default:
                    return;
            }
            Log.i("-------TAG", visInfo);
        }
    };

    private PLOnErrorListener errorListener = new PLOnErrorListener() {
        @Override
        public boolean onError(int errorCode) {
            String errorInfo;
            Log.e("-------TAG", "Error happened, errorCode = " + errorCode);
            // Every path returns true, reporting the error as handled to the player.
            switch (errorCode) {
                case ERROR_CODE_IO_ERROR:
                    Log.e("-------TAG", "IO Error!");
                    ToastUtil.showToast(PlvideoActivity.this, "网络出错");
                    // A network error ends an rtmp session the same way completion does. For other
                    // streams the screen stays open after the toast.
                    if (streamType.equals("rtmp")) {
                        handler.removeCallbacks(scoutRunnable);
                        Intent intent = new Intent(PlvideoActivity.this, LoginActivity.class);
                        intent.putExtra("play_down", "http://live.belnono.com//Home/Watch/end?buid=" + watchId);
                        startActivity(intent);
                        finish();
                    }
                    return true;

                case ERROR_CODE_OPEN_FAILED:
                    errorInfo = "failed to open player !";
                    break;

                // A failed seek only shows a toast and keeps the activity open.
                case ERROR_CODE_SEEK_FAILED:
                    errorInfo = "failed to seek !";
                    ToastUtil.showToast(PlvideoActivity.this, errorInfo);
                    return true;
                case -5:
                    errorInfo = "failed to cache url !";
                    break;
                default:
                    errorInfo = "unknown error !";
                    break;
            }
            // Reached by the open failure, cache failure and unknown cases, which all show a toast
            // and close the screen.
            ToastUtil.showToast(PlvideoActivity.this, errorInfo);
            finish();
            return true;
        }
    };

    private PLOnBufferingUpdateListener bufferingListener = new PLOnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(int percent) {
            Log.i("-------TAG", "onBufferingUpdate: " + percent);
        }
    };

    private PLOnVideoSizeChangedListener videoSizeListener = new PLOnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(int width, int height) {
            Log.i("-------TAG", "onVideoSizeChanged: width = " + width + ", height = " + height);
        }
    };

    private PLOnAudioFrameListener audioFrameListener = new PLOnAudioFrameListener() {
        @Override
        public void onAudioFrameAvailable(byte[] data, int size, int sampleRate, int channels, int bitsPerSample, long timestamp) {
            Log.i("-------TAG", "onAudioFrameAvailable: " + size + ", " + sampleRate + ", " + channels + ", " + bitsPerSample + ", " + timestamp);
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback is harmless when the loop never started, so this covers non-rtmp
        // streams as well.
        handler.removeCallbacks(scoutRunnable);
        videoView.stopPlayback();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key stops the rtmp loop and finishes, and the event is still passed to
            // super.
            if (streamType.equals("rtmp")) {
                handler.removeCallbacks(scoutRunnable);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Closes the controller's popup before pausing, so it does not stay on screen while the
        // activity is in the background.
        mediaController.getPopupWindow().dismiss();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first resume after onCreate, which is where playback first starts.
        videoView.start();
    }
}
