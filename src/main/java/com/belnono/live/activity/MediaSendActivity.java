/*
 * Runs a camera live-stream publisher whose controls live in a web page. onCreate binds the views
 * and calls setupStreaming, which loads the page into the WebView and prepares the streaming
 * manager with the publish URL from the intent. The page drives everything by calling callAndroid
 * on the "myObj" bridge with a one-key JSON object: start or stop publishing, switch or mirror the
 * camera, tune face beauty, share, or open the camera or album. Results go back to the page as
 * javascript: calls, and a heartbeat runnable on the shared handler reports every 30 seconds while
 * live. The lifecycle callbacks pause, resume and destroy the manager.
 */
package com.belnono.live.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import app.config.AppConfig;
import app.util.ImageUtil;
import app.util.LiveApi;
import app.util.LocationUtil;
import app.util.PrefUtil;
import app.util.ScreenUtil;
import app.util.TextUtil;
import app.util.WeChatShareUtil;
import app.util.WebSettingsUtil;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belnono.live.R;
import com.belnono.live.activity.image.ImageOneActivity;
import com.belnono.live.base.BaseActivity;
import com.belnono.live.view.CameraPreviewFrameView;
import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.http.DnspodFree;
import com.qiniu.android.dns.local.Resolver;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;

import java.io.IOException;
import java.net.InetAddress;

import org.json.JSONObject;

public class MediaSendActivity extends BaseActivity implements StreamingStateChangedListener{

    /**
     * Camera preview surface handed to the streaming manager. ButterKnife fills this and the other
     * bound views in onCreate, so they are null before bind runs.
     */
    @BindView(R.id.cameraPreview_surfaceView)
    CameraPreviewFrameView cameraPreviewSurfaceView;

    @BindView(R.id.main_web)
    WebView mainWeb;
    @BindView(R.id.parent)
    LinearLayout parentLayout;

    /**
     * Null until setupStreaming succeeds, and it stays null if any step there throws, which is why
     * the lifecycle methods check it.
     */
    private MediaStreamingManager mediaStreamingManager;

    private StreamingProfile streamingProfile;
    private CameraStreamingSetting cameraStreamingSetting;
    /**
     * Shared beauty values that callAndroid edits in place and then pushes with
     * updateFaceBeautySetting.
     */
    private CameraStreamingSetting.FaceBeautySetting faceBeautySetting;

    /**
     * Flipped by each mirror request from the page; starts off.
     */
    private boolean mirrorEnabled = false;
    private String liveState;
    // Host of the page the WebView shows; the bridge answers only the app's own site
    private volatile String pageHost;

    /**
     * 网络请求
     */
    private Handler handler = new Handler();
    /**
     * Heartbeat: each run first reschedules itself 30 s ahead and then reports, so it repeats
     * until removeCallbacks is called on end-live or in onDestroy.
     */
    private  Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this,30000);
            LiveApi.reportPlaySelect("http://api.host.example//Api/Publish/scout",MediaSendActivity.this);
        }
    };

    /**
     * Builds the DNS manager used by the streaming profile from three resolvers, in the order
     * listed.
     */
    public static DnsManager createDnsManager() {
        return new DnsManager(com.qiniu.android.dns.NetworkInfo.normal, new IResolver[]{
                new DnspodFree(), com.qiniu.android.dns.local.AndroidDnsServer.defaultResolver(), createDNS()});
    }

    /**
     * Returns a resolver fixed to one literal server address, or null if creating that address
     * throws.
     */
    private static Resolver createDNS() {
        try {
            return new Resolver(InetAddress.getByName("119.29.29.29"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The web page is set up first, so it loads even if the streaming part below throws. Any
     * exception is only printed, which leaves the manager and the later fields null.
     */
    protected void setupStreaming() {

        try {
            setupWebView();
            String publishUrl = getIntent().getStringExtra("stream_publish_url");
            Log.e("----",publishUrl);
            // 推流
            streamingProfile = new StreamingProfile();
            // Publishing profile: quality, encoding size, rate control, QUIC, automatic bitrate,
            // portrait encoding, the custom DNS manager and the publish URL from the intent.
            streamingProfile
                    .setVideoQuality(20)
                    .setAudioQuality(11)
                    .setEncodingSizeLevel(1)
                    .setEncoderRCMode(StreamingProfile.EncoderRCModes.QUALITY_PRIORITY)
                    .setQuicEnable(true)
                    .setDnsManager(createDnsManager())
                    .setVideoQuality(10)
                    .setEncodingOrientation(StreamingProfile.ENCODING_ORIENTATION.PORT)
                    .setBitrateAdjustMode(StreamingProfile.BitrateAdjustMode.Auto)
                    .setPublishUrl(publishUrl);

            // 摆则您美白、磨皮参数
            cameraStreamingSetting = new CameraStreamingSetting();
            faceBeautySetting = cameraStreamingSetting.getFaceBeautySetting();
            // Camera id 1 with continuous focus, the built-in beauty filter starting at zero, and
            // a medium 16:9 preview.
            cameraStreamingSetting.setCameraId(1)
                    .setContinuousFocusModeEnabled(true)
                    .setRecordingHint(false)
                    .setBuiltInFaceBeautyEnabled(true) // Using sdk built in face beauty algorithm
                    .setFaceBeautySetting(new CameraStreamingSetting.FaceBeautySetting(0.0f, 0.0f, 0.0f))
                    .setVideoFilter(CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY)
                    .setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.MEDIUM)
                    .setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9);

            // Software video and audio encoding; the preview renders into the bound surface.
            mediaStreamingManager = new MediaStreamingManager(this, cameraPreviewSurfaceView, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);

            // prepare runs here, but streaming itself starts only later, when the page sends the
            // start message. The listener routes state changes to onStateChanged.
            mediaStreamingManager.prepare(cameraStreamingSetting, streamingProfile);
            mediaStreamingManager.setStreamingStateListener(this);
            mediaStreamingManager.setNativeLoggingEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wires the page client and the JS bridge before the first load, so the bridge is ready when
     * the page's scripts run.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    void setupWebView() {
        WebSettingsUtil.apply(this, mainWeb);
        mainWeb.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Written on the UI thread at each page start and read by callAndroid on the
                // bridge thread, hence volatile. It holds the host of the most recent page.
                pageHost = Uri.parse(url).getHost();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every link stays in this WebView, so onPageStarted updates pageHost again for
                // the new page.
                mainWeb.loadUrl(url);
                Log.e("----webview",url);
                // 返回true  不会调用系统的浏览器
                return true;
            }
        });

        // Exposed to page scripts as myObj. callAndroid runs on a WebView background thread, not
        // the UI thread.
        mainWeb.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void callAndroid(String result) {
                //相当于接口 H5 调用安卓的方法
                if (!"api.host.example".equals(pageHost)) {
                    // Messages from any other host are dropped before parsing.
                    return;
                }

                Log.e("----",result);
                try {
                    // Only the first key matched in the else-if chain below is handled. Each key
                    // acts only on one exact string value; any other value does nothing for that
                    // key.
                    JSONObject dateJson = new JSONObject(result);

                    //H5返回给安卓的数据
                    // 调用直播页面  请求APP定位地址
                    if (dateJson.has("Ready_location")){
                        if (dateJson.getString("Ready_location").equals("22")){
                            LocationUtil.isLocationEnabled(MediaSendActivity.this);
                            final String location;
                            // The location is read on the bridge thread. WebView calls must run on
                            // the UI thread, so it is passed back through runOnUiThread to the
                            // page function calllatlng as a quoted string.
                            location = LocationUtil.getLastKnownLocation(MediaSendActivity.this);
                            MediaSendActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mainWeb.loadUrl("javascript:calllatlng (\""+location+"\")");
                                }
                            });
                        }
                    }
                    // 停止推流，退出直播
                    else if (dateJson.has("Recording_endlive")) {
                        if (dateJson.getString("Recording_endlive").equals("0")) {
                            // Stops publishing, pauses the camera, reports the close and cancels
                            // the heartbeat, in that order; the activity stays open.
                            mediaStreamingManager.stopStreaming();
                            mediaStreamingManager.pause();
                            LiveApi.reportPlayEnd("http://api.host.example//Api/Publish/close",MediaSendActivity.this);
                            handler.removeCallbacks(heartbeatRunnable);
                            Log.e("-----","Recording_endlive"+result);
                        }
                    }
                    // 调用安卓开启直播
                    else if (dateJson.has("Recording_satrtlive")){
                        // If setup failed and the manager is null, the start is skipped.
                        liveState = dateJson.getString("Recording_satrtlive");
                        if (liveState.equals("1") && mediaStreamingManager != null){
                            /**
                             * stream推流操作
                             */
                            mediaStreamingManager.startStreaming();
                            Log.d("-------run","run: ===>推流");
                            // The start is reported once, then one heartbeat report is sent at
                            // once, and the repeating heartbeat begins 30 s later. removeCallbacks
                            // on end clears every pending copy, even if start was sent more than
                            // once.
                            LiveApi.reportPlayStart("http://api.host.example//Api/Publish/start",MediaSendActivity.this);
                            LiveApi.reportPlaySelect("http://api.host.example//Api/Publish/scout",MediaSendActivity.this);
                            handler.postDelayed(heartbeatRunnable,30000);
                        }

                    }
                    // 摄像头翻转
                    else if (dateJson.has("Switch_camera")){
                        if (dateJson.getString("Switch_camera").equals("3")){
                            mediaStreamingManager.switchCamera();
                        }
                    }
                    // 返回到直播页面
                    else if (dateJson.has("Recording_downlive")){
                        if (dateJson.getString("Recording_downlive").equals("4"))
                        {
                            // Closes without stopping or reporting; onPause and onDestroy then
                            // pause and release the manager.
                            MediaSendActivity.this.finish();
                        }
                    }
                    // 准备直播时 返回
                    else if (dateJson.has("Reay_down")){
                        if (dateJson.getString("Reay_down").equals("5"))
                        {
                            // Reports the close before finishing the activity.
                            LiveApi.reportPlayEnd("http://api.host.example//Api/Publish/close",MediaSendActivity.this);
                            MediaSendActivity.this.finish();
                        }
                    }
                    // 开启镜像
                    else if(dateJson.has("Recording_Mirror"))
                    {
                        if (dateJson.getString("Recording_Mirror").equals("7")){
                            // Each "7" toggles the state; on, it mirrors both the front-camera
                            // setting and the encoded stream.
                            mirrorEnabled = !mirrorEnabled;
                            if (mirrorEnabled) {
                                cameraStreamingSetting.setFrontCameraMirror(true);
                                mediaStreamingManager.setEncodingMirror(true);
                                mediaStreamingManager.setEncodingMirror(true);
                            } else {
                                cameraStreamingSetting.setFrontCameraMirror(false);
                                mediaStreamingManager.setEncodingMirror(false);
                                mediaStreamingManager.setEncodingMirror(false);
                            }
                        }

                    }
                    // 分享
                    else if (dateJson.has("share_watch")||dateJson.has("share_title")||dateJson.has("share_description")||dateJson.has("share_avatar")||dateJson.has("share_url")){
                        // One share key is enough to enter this branch, but each of the five
                        // getString calls throws JSONException when its key is missing. The outer
                        // catch then prints it and nothing is shared.
                        String share_watch = dateJson.getString("share_watch");
                        String share_title = dateJson.getString("share_title");
                        String share_description = dateJson.getString("share_description");
                        String share_avatar = dateJson.getString("share_avatar");
                        String share_url = dateJson.getString("share_url");

                        share_url = TextUtil.urlDecode(share_url);
                        share_avatar = TextUtil.urlDecode(share_avatar);
                        // The avatar is downloaded on the bridge thread and compressed for use as
                        // the share thumbnail.
                        Bitmap bitmap_url = ImageUtil.downloadBitmap(share_avatar);
                        bitmap_url= ImageUtil.compressImage(bitmap_url);
                        BitmapFactory.decodeResource(getResources(),R.drawable.boyou);
                        // share_watch "20" shares with mode 0 and "21" with mode 1; any other
                        // value shares nothing. A space is appended to the title and the
                        // description.
                        if (share_watch.equals("20")){
                            WeChatShareUtil.shareWebpage(0,share_url,share_title +" ", share_description +" ",bitmap_url);
                        }else if (share_watch.equals("21"))
                        {
                            WeChatShareUtil.shareWebpage(1,share_url,share_title +" ", share_description +" ",bitmap_url);
                        }
                    }
                    // 照相
                    else  if (dateJson.has("Taking_pictures")){
                        if (dateJson.getString("Taking_pictures").equals("11")){
                            // The photo comes back in onActivityResult under CAMERA_REQUEST_CODE.
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(intent,AppConfig.CAMERA_REQUEST_CODE);
                        }

                    }
                    // 跳转到相册选图
                    else if (dateJson.has("Photo_album")){
                        if (dateJson.getString("Photo_album").equals("10")){
                            // Started without a request code; onResume later forwards any path
                            // stored under image_paths.
                            Intent intent = new Intent(MediaSendActivity.this, ImageOneActivity.class);
                            startActivity(intent);
                        }
                    }//磨皮美颜
                    else if (dateJson.has("Beauty_microdermabrasion")){
                        // A percent string becomes a fraction: "35" parses to 35 and becomes
                        // 0.35f, and "5" becomes 0.05f. A non-number throws, so the outer catch
                        // skips the update. Both branches compute the same value; the two-digit
                        // one also logs it.
                        String Beauty_microdermabrasion = dateJson.getString("Beauty_microdermabrasion");
                        int beauty_mic = Integer.parseInt(Beauty_microdermabrasion);
                        if (Beauty_microdermabrasion.length() == 2){
                            double beauty_micro = beauty_mic;
                            beauty_micro = beauty_micro * 0.01;
                            float bea_mi = (float) beauty_micro;
                            Log.e("callAndroid: ",bea_mi+"" );
                            faceBeautySetting.beautyLevel = bea_mi;
                        }else
                        {
                            double beauty_micro = beauty_mic;
                            beauty_micro = beauty_micro * 0.01;
                            float bea_mi = (float) beauty_micro;
                            faceBeautySetting.beautyLevel = bea_mi;
                        }
                    }//美白参数
                    else if (dateJson.has("Beauty_whitening")){
                        // Same percent-to-fraction rule for whitening: "60" becomes 0.6f.
                        String Beauty_whitening = dateJson.getString("Beauty_whitening");
                        int beauty_whiten = Integer.parseInt(Beauty_whitening);
                        if (Beauty_whitening.length() == 2){
                            double beauty_micro = beauty_whiten;
                            beauty_micro = beauty_micro * 0.01;
                            float bea_mi = (float) beauty_micro;
                            Log.e("callAndroid: ",bea_mi+"" );
                            faceBeautySetting.whiten = bea_mi;
                        }else
                        {
                            double beauty_micro = beauty_whiten;
                            beauty_micro = beauty_micro * 0.01;
                            float bea_mi = (float) beauty_micro;
                            faceBeautySetting.whiten = bea_mi;
                        }
                    }
                    //红润参数
                    else if (dateJson.has("Beauty_rosy")){
                        // Same rule for rosiness: "100" becomes 1.0f.
                        String Beauty_rosy = dateJson.getString("Beauty_rosy");
                        int beauty_rose = Integer.parseInt(Beauty_rosy);
                        if (Beauty_rosy.length() == 2){
                            double beauty_micro = beauty_rose;
                            beauty_micro = beauty_micro * 0.01;
                            float bea_mi = (float) beauty_micro;
                            Log.e("callAndroid: ",bea_mi+"" );
                            faceBeautySetting.redden = bea_mi;
                        }else
                        {
                            double beauty_micro = beauty_rose;
                            beauty_micro = beauty_micro * 0.01;
                            float bea_mi = (float) beauty_micro;
                            faceBeautySetting.redden = bea_mi;
                        }
                    }
                    // 美颜 全局磨皮美白红润
                    else if (dateJson.has("Beauty_overall")){
                        // Sets all three levels together. Only "0", "20", "40", "60", "80" and
                        // "100" match; any other string leaves them unchanged.
                        String Beauty_overall = dateJson.getString("Beauty_overall");
                        if (Beauty_overall.equals("0"))
                        {
                            faceBeautySetting.beautyLevel = 0.0f;
                            faceBeautySetting.whiten = 0.0f;
                            faceBeautySetting.redden = 0.0f;

                        }else if (Beauty_overall.equals("20"))
                        {
                            faceBeautySetting.beautyLevel = 0.2f;
                            faceBeautySetting.whiten = 0.2f;
                            faceBeautySetting.redden = 0.2f;
                        }
                        else if (Beauty_overall.equals("40"))
                        {
                            faceBeautySetting.beautyLevel = 0.4f;
                            faceBeautySetting.whiten = 0.4f;
                            faceBeautySetting.redden = 0.4f;
                        }
                        else if (Beauty_overall.equals("60"))
                        {
                            faceBeautySetting.beautyLevel = 0.6f;
                            faceBeautySetting.whiten = 0.6f;
                            faceBeautySetting.redden = 0.6f;
                        }
                        else if (Beauty_overall.equals("80"))
                        {
                            faceBeautySetting.beautyLevel = 0.8f;
                            faceBeautySetting.whiten = 0.8f;
                            faceBeautySetting.redden = 0.8f;
                        }
                        else if (Beauty_overall.equals("100"))
                        {
                            faceBeautySetting.beautyLevel = 1.0f;
                            faceBeautySetting.whiten = 1.0f;
                            faceBeautySetting.redden = 1.0f;
                        }

                    }
                    // Runs after every handled message, beauty or not, and pushes the current
                    // shared values. If the manager is null this throws and is caught below.
                    mediaStreamingManager.updateFaceBeautySetting(faceBeautySetting);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }, "myObj");
        // The bridge and the client are already in place before this first load.
        mainWeb.loadUrl("http://api.host.example//Home/Live/ready");

    }
    // 接受再次拍照回来的照片并且传给H5页面
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera app returns a small bitmap in the "data" extra. It is compressed, encoded as
        // a base64 JPEG data URL at quality 100 and passed to the page's Media_img.
        if (requestCode == AppConfig.CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            bitmap = ImageUtil.compressImage(bitmap);
            String bitmap_base64 = ImageUtil.bitmapToBase64(bitmap,100);
            String url =  "data:image/jpeg;base64,"+bitmap_base64;
            mainWeb.loadUrl("javascript:Media_img(\""+url+"\")");
            Log.e("------",url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_send);
        // Views must be bound before setupStreaming, which uses the preview surface and the
        // WebView.
        ButterKnife.bind(this);
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT)//4.4及以上
        {
            // Makes the navigation bar translucent, only on 4.4 and above.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setupStreaming();
        // Watches the keyboard with the parent layout and the WebView.
        ScreenUtil.registerKeyboardListener(parentLayout,mainWeb,getWindow(),this);
    }
    /**
     * evaluateJavascript needs API 19, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and forwarded to the page's Recording_endlive function, so the activity
        // does not close here. Leaving goes through the page's messages to callAndroid.
        if (mainWeb != null&&keyCode == KeyEvent.KEYCODE_BACK) {
            mainWeb.evaluateJavascript("javascript:Recording_endlive()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if ("false".equals(value)) {
                    } else if ("null".equals(value)) {
                    } else {
                    }
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaStreamingManager != null) {
            // Pauses preview and streaming while the activity is hidden; onResume resumes them.
            mediaStreamingManager.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The heartbeat is cancelled before the manager is destroyed, so no report outlives the
        // activity.
        handler.removeCallbacks(heartbeatRunnable);
        if (mediaStreamingManager != null) {
            mediaStreamingManager.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a publish URL, or when set-up failed, there is no streaming manager
        if (mediaStreamingManager != null) {
            mediaStreamingManager.resume();
        }
        // "0" is the default when nothing is stored. A stored path goes to the page's Media_img
        // and is then removed, so it is sent only once.
        String image_path = PrefUtil.getString("image_paths","0",this);
        Log.e("-----"+image_path,image_path);
        if (image_path != null && image_path != "0")
        {
            mainWeb.loadUrl("javascript:Media_img(\""+image_path+"\")");
            Log.e("------image_path",image_path);
            PrefUtil.removePref("image_paths",this);
        }

    }

    @Override
    public void onStateChanged(StreamingState state, Object o) {
        // Only logs each state; no state changes what the activity does.
        switch (state) {
            case PREPARING:
                Log.d("-----PREPARING", "onstateChanged  : ===>准备");
                break;
            case CONNECTING:
                Log.d("------CONNECTING", "onStateChanged: ===>连接");
                break;
            case DISCONNECTED:
                Log.d("------DISCONNECTED", "onStateChanged: ===>断开连接");
                break;
            case STREAMING:
                Log.d("------STREAMING", "onStateChanged: ===>已发送");
                break;
            case IOERROR:
                Log.d("------IOERROR", "onStateChanged: ===>IO异常");
                break;
            case SHUTDOWN:
                Log.d("------SHUTDOWN", "onStateChanged: ===>推流结束");
                break;
            case OPEN_CAMERA_FAIL:
                Log.d("------OPEN_CAMERA_FAIL", "onStateChanged: ===>无法打开相机");
                break;
        }
    }
}
