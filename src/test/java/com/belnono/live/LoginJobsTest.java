/*
 * Exercises LoginActivity, the home screen whose WebView page calls into the app through the
 * bridge. It covers the update prompt, web login with IM unread counts, signed requests, location,
 * payment links, recharge, the offline toast and the back key. start builds the screen and drops
 * the intents its set-up queued. storeUpdate prepares the bucket and the update prefs, so it must
 * run before start for the check made during set-up to see them.
 */
package com.belnono.live;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.PrefUtil;

import cn.jpush.im.android.api.JMessageClient;

import com.belnono.live.activity.LoginActivity;
import com.belnono.live.activity.MediaSendActivity;
import com.belnono.live.activity.SplashActivity;
import com.belnono.live.camera.VideoActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import stubs.server.Server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends AppTest {

    @After
    public void clearImData() {
        // Only webLoginReportsUnreadCountAndPolls sets this property; clearing it after each test
        // keeps its file from reaching later tests.
        System.clearProperty("jmessage.data");
    }

    private static ActivityController<LoginActivity> start(Intent intent) {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        // Drains every intent queued during set-up, so a later getNextStartedActivity sees only
        // what the test itself causes.
        while (shadowOf(c.get()).getNextStartedActivity() != null) {
            // drop the permission request
        }
        return c;
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.login_web);
    }

    // Stores the update answer the server gives for a bucket holding only live-<version>.apk (none: no apk).
    private static byte[] storeUpdate(String version, String j) throws Exception {
        // Removes old packages first, so the bucket holds only this version's package.
        for (File f : bucket.listFiles((d, n) -> n.endsWith(".apk"))) f.delete();
        byte[] apk = ("package " + version).getBytes(StandardCharsets.UTF_8);
        if (version != null) Files.write(new File(bucket, "live-" + version + ".apk").toPath(), apk);
        // v is the version without dots, so "3.0.0" gives "300" against an app_j of "10". With no
        // version, app_i is j itself, so both keys hold the same value.
        String v = version == null ? j : version.replace(".", "");
        String[] kv = {"app_i", v, "app_j", j, "app_comment", "新版本 " + version,
                "app_url", "http://upload.example/live-" + version + ".apk", "app_versionCode", "1"};
        for (int i = 0; i < kv.length; i += 2) PrefUtil.putString(kv[i], kv[i + 1], context());
        // Returned so a test can compare the downloaded bytes with what was written.
        return apk;
    }

    private static Intent awaitStarted(Activity a) throws Exception {
        // Uses a one-slot array because the lambda cannot assign a local; await runs the looper
        // until an intent appears.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private static WebResourceRequest request(String url) {
        // Implements just enough of a main-frame GET with a gesture to call
        // shouldOverrideUrlLoading directly.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    // A newer stored version prompts; 立即更新 downloads the package and opens the installer.
    @Test
    public void newerVersionPromptsAndDownloadsTheUpdate() throws Exception {
        byte[] apk = storeUpdate("3.0.0", "10");
        LoginActivity login = start(null).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = awaitStarted(login);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over as a content URI with read permission granted, and reading it
        // back through the ContentResolver must give the same bytes.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = context().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    // Rule: no prompt when the stored version is not newer, nor again after 取消.
    @Test
    public void noPromptWhenNotNewerOrAfterCancel() throws Exception {
        // An app_i equal to app_j counts as not newer, so no dialog appears.
        storeUpdate(null, "10");
        start(null);
        assertNull(ShadowDialog.getLatestDialog());

        storeUpdate("3.0.0", "10");
        start(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the cancel click's posted work run before the third start.
        shadowOf(Looper.getMainLooper()).idle();
        start(null);
        // One dialog in total means the third start showed none after the cancel.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    // Web login stores uid/key, logs in to IM, reports the unread count, then polls it.
    @Test
    public void webLoginReportsUnreadCountAndPolls() throws Exception {
        // The JSON file holds users boyou3101 and system and one message from system to boyou3101,
        // which JMessageClient.init reads through the property set next.
        File data = File.createTempFile("jmessage", ".json");
        Files.write(data.toPath(), ("{\"appKey\":\"k\",\"users\":[{\"username\":\"boyou3101\"},{\"username\":\"system\"}],"
                + "\"messages\":[{\"from\":\"system\",\"to\":\"boyou3101\",\"text\":\"hi\"}]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("jmessage.data", data.getPath());
        JMessageClient.init(context());
        LoginActivity login = start(null).get();
        // A bridge call with uid and key stores both and logs the user in, after which the count 1
        // is reported for "boyou" plus the uid.
        bridge(web(login), "{\"uid\":\"3101\",\"key\":\"" + Server.userKey("3101") + "\"}");
        assertEquals("3101", PrefUtil.getString("uid", "0", login));
        assertEquals(Server.userKey("3101"), PrefUtil.getString("key", "0", login));
        await(() -> "1".equals(server.reportedCount("boyou3101")));

        // Entering the conversation with system makes the next poll, within 30 seconds of looper
        // time, report 0.
        JMessageClient.enterSingleConversation("system");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> "0".equals(server.reportedCount("boyou3101")));
        // The poll reads the uid again, so 3 seconds after it changes the report goes to
        // boyou3109.
        PrefUtil.putString("uid", "3109", login);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> "0".equals(server.reportedCount("boyou3109")));
    }

    // Rule: requests are signed with the stored key; a wrong key gets the server's refusal.
    @Test
    public void signedRequestsNeedTheRightKey() throws Exception {
        LoginActivity login = start(null).get();
        WebView web = web(login);
        // Logging in as 3102 with its real key lets the signed Publish request succeed, so the
        // screen starts with the push URL for 3102.
        bridge(web, "{\"uid\":\"3102\",\"key\":\"" + Server.userKey("3102") + "\"}");
        bridge(web, "{\"Recording_livetravel\":\"2\"}");
        Intent live = shadowOf(login).getNextStartedActivity();
        assertEquals(MediaSendActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("rtmp://push.stream.example/live/3102", live.getStringExtra("stream_publish_url"));
        // With the right key, the Chongbnag call for 3102 reaches the server and gets one toast.
        // After the wrong key is stored, the same call gets a different toast, the server's
        // refusal.
        bridge(web, "{\"Chongbnag\":\"19\",\"watch\":\"3102\",\"warp\":\"\"}");
        assertEquals("直播未开始", ShadowToast.getTextOfLatestToast());

        // With a wrong key for 3103, no screen starts and a toast appears instead.
        bridge(web, "{\"uid\":\"3103\",\"key\":\"wrong\"}");
        bridge(web, "{\"Recording_livetravel\":\"2\"}");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("创建房间失败", ShadowToast.getTextOfLatestToast());
        bridge(web, "{\"Chongbnag\":\"19\",\"watch\":\"3102\",\"warp\":\"\"}");
        assertEquals("签名错误", ShadowToast.getTextOfLatestToast());
    }

    // Each location code hands the newest last known fix to calllatlng; with location off the settings open.
    @Test
    public void locationReachesThePage() throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        LoginActivity login = start(null).get();
        WebView web = web(login);
        // The network fix at time 1000 is the only fix, so code 12 sends its coordinates.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.5, 114.25, 1000));
        bridge(web, "{\"Calllatlng_location\":\"12\"}");
        assertEquals("javascript:calllatlng (\"30.5,114.25\")", lastUrl(web));
        // The GPS fix at 2000 is newer than the network one at 1000, so code 21 sends 31.0,121.5
        // and starts nothing.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.0, 121.5, 2000));
        bridge(web, "{\"Home_location\":\"21\"}");
        assertEquals("javascript:calllatlng (\"31.0,121.5\")", lastUrl(web));
        assertNull(shadowOf(login).getNextStartedActivity());
        // With location off, code 23 still answers through calllatlng and also opens the location
        // settings screen.
        shadowOf(lm).setLocationEnabled(false);
        bridge(web, "{\"Destination_location\":\"23\"}");
        assertTrue(lastUrl(web).startsWith("javascript:calllatlng ("));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
    }

    private static Location fix(String provider, double lat, double lng, long time) {
        // Builds a fix for one provider; its time decides which fix is the newest.
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        return l;
    }

    // A pay link opens the payment app once; on return the stored page loads.
    @Test
    public void paymentOpensTheAppOnceThenLoadsTheStoredPage() throws Exception {
        ActivityController<LoginActivity> c = start(null);
        LoginActivity login = c.get();
        WebView web = web(login);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The stored page's URL goes in payment_URL URL-encoded and is loaded decoded on return.
        String stored = "{\"Confirm_payment\":\"22\",\"payment_URL\":\"http%3A%2F%2Fstream.example%2FHome%2FOrder%2Fpaid\"}";
        bridge(web, stored);
        // A payment-scheme link is taken over by the app and started with that URI as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://wap/pay?prepayid=1")));
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), shadowOf(login).getNextStartedActivity().getData());
        // Returning to the screen loads the stored page and resets payment_url to "0".
        c.pause().resume();
        assertEquals("http://stream.example/Home/Order/paid", lastUrl(web));
        assertEquals("0", PrefUtil.getString("payment_url", "0", login));

        bridge(web, stored);
        // A second pay link from an ordinary page opens the app once. After the return, a third
        // attempt starts nothing and the stored page stays loaded.
        web.loadUrl("http://stream.example/Home/Order");
        assertTrue(client.shouldOverrideUrlLoading(web, request("alipays://platformapi/startapp?id=1")));
        assertEquals(Uri.parse("alipays://platformapi/startapp?id=1"), shadowOf(login).getNextStartedActivity().getData());
        c.pause().resume();
        assertTrue(client.shouldOverrideUrlLoading(web, request("alipays://platformapi/startapp?id=1")));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("http://stream.example/Home/Order/paid", lastUrl(web));
    }

    // A recharge from the player posts its form first, then pages load with the shop referer.
    @Test
    public void rechargePostsTheFormThenLoadsWithReferer() throws Exception {
        PrefUtil.putString("str1", "type=1&uid=3104&money=10&rechargegoods=2", context());
        Intent intent = new Intent(context(), LoginActivity.class).putExtra("payment", "http://stream.example//Home/pay/payment")
                .putExtra("str", "type=1&uid=3104&money=10&rechargegoods=2");
        LoginActivity login = start(intent).get();
        WebView web = web(login);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The first intercepted link is answered by loading the home URL, not the link itself. The
        // next link loads as asked, with the shop page as its Referer header.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://stream.example/Home/pay/go")));
        assertEquals("http://stream.example/", lastUrl(web));
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://stream.example/Home/pay/result")));
        assertEquals("http://stream.example/Home/pay/result", lastUrl(web));
        assertEquals("http://shop.example/", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
    }

    // Started as users start it (splash, then home, then back from another screen), offline shows the toast; online shows none.
    @Test
    public void offlineBroadcastShowsToast() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Advancing two seconds lets the splash start its intents, and the loop skips those before
        // LoginActivity's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        while (!LoginActivity.class.getName().equals(next.getComponent().getClassName())) next = shadowOf(splash.get()).getNextStartedActivity();
        // Follows a user's order: splash paused, home created, splash destroyed, then home stopped
        // under a VideoActivity that comes and goes, then home restarted and resumed.
        splash.pause();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
        splash.stop().destroy();
        login.pause().stop();
        Robolectric.buildActivity(VideoActivity.class).setup().pause().stop().destroy();
        login.restart().resume();
        // With the default active network the broadcast brings no offline toast; after the network
        // is set to null, the same broadcast does.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("无网络连接".equals(ShadowToast.getTextOfLatestToast()));
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("无网络连接", ShadowToast.getTextOfLatestToast());
    }

    // Back goes back in the page while it can.
    @Test
    public void backKeyGoesBackInThePage() throws Exception {
        LoginActivity login = start(null).get();
        WebView web = web(login);
        shadowOf(web).pushEntryToHistory("http://stream.example/");
        shadowOf(web).pushEntryToHistory("http://stream.example/Home/Mine");
        // The first back goes back in the two-entry history and returns true. The second leaves
        // the go-back count at 1, since no earlier entry remains.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("http://stream.example/", web.getOriginalUrl());
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
