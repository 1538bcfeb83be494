/*
 * Robolectric tests of watching a stream. Page calls on LoginActivity must open PlvideoActivity
 * with the room's pull address, and the backend's room state decides whether that is allowed. The
 * player screen reports to /Api/Rtmp/scout, ends, seeks, changes speed and forwards its own page
 * calls. Each test gets a fresh streamer name and a signed-in viewer; room() signs in the streamer
 * for backend steps and then signs the viewer back in. Looper time moved by idleFor drives
 * playback and reporting, and request counts from sent are checked against that elapsed time.
 */
package com.belnono.live;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import app.util.LiveApi;
import app.util.PrefUtil;

import com.belnono.live.activity.LoginActivity;
import com.belnono.live.activity.PlvideoActivity;
import com.belnono.live.utills.weight.PlaybackControlView;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static com.belnono.live.LiveJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class WatchJobsTest extends AppTest {
    /**
     * Shared across tests so each builds a different streamer name: with nanoTime ending in 12345
     * and counter 0 the streamer is b123450, and counter is already 1 when the viewer's name is
     * built.
     */
    private static int counter;
    private String streamer, viewer, pull;

    @Before
    public void rooms() throws Exception {
        streamer = "b" + System.nanoTime() % 100000 + counter++;
        pull = "rtmp://pull.stream.example/live/" + streamer;
        viewer = signIn("v" + counter);
        recordRequests();
    }

    @After
    public void stopRecording() {
        // Points the JVM's HTTP proxy port back at the server's own port after each test.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @Test
    public void watchOpensThePlayerWithTheSignedStream() throws Exception {
        // The room is published and started before the watch call, so the player must open.
        room("Publish", "Publish/start");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = login.findViewById(R.id.login_web);
        // A types value of "undefined" must reach the player as an empty string, while channel and
        // city pass through unchanged.
        bridge(web, j("Play_startlive", "7", "watch", streamer, "channel", "hd", "types", "undefined", "city", "上海"));
        Intent play = player(login, pull + "_hd");
        assertEquals("hd", play.getStringExtra("channel"));
        assertEquals("", play.getStringExtra("types"));
        assertEquals("上海", play.getStringExtra("city"));

        bridge(web, j("Play_startlive", "7", "watch", streamer));
        // Without a channel the plain pull address is used and no channel extra is set.
        assertNull(player(login, pull).getStringExtra("channel"));
        // Pay_down must open the same player and also send this web view to the home page.
        bridge(web, j("Pay_down", "26"));
        player(login, pull);
        assertEquals("http://stream.example//Home/Home", lastUrl(web));
        bridge(web, j("Chongbnag", "19", "watch", streamer, "warp", "souvenir"));
        // A warp value is not passed on: the player gets an empty warp.
        assertEquals("", player(login, pull).getStringExtra("warp"));
    }

    @Test
    public void aRoomIsWatchableOnlyFromItsStartUntilItsEnd() throws Exception {
        // Only published, not started: both a watch call and a Chongbnag call must start nothing
        // and toast the not-started text.
        room("Publish");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = login.findViewById(R.id.login_web);
        String watch = j("Play_startlive", "7", "watch", streamer);
        bridge(web, watch);
        bridge(web, j("Chongbnag", "19", "watch", streamer, "warp", ""));
        idleFor(0);
        assertNull(started(login));
        assertEquals("直播未开始", ShadowToast.getTextOfLatestToast());

        room("Publish/start");
        bridge(web, watch);
        player(login, pull);

        // After close, a watch call must send the page to this streamer's end page instead of
        // opening the player.
        room("Publish/close");
        bridge(web, watch);
        assertEquals("http://stream.example//Home/Watch/end?buid=" + streamer, lastUrl(web));
        // Blanking the page first makes the next check prove that the call with empty channel,
        // types and city loaded the end page again, rather than it being left over.
        web.loadUrl("about:blank");
        bridge(web, j("Play_startlive", "7", "watch", streamer, "channel", "", "types", "", "city", ""));
        assertEquals("http://stream.example//Home/Watch/end?buid=" + streamer, lastUrl(web));
        // Pay_down on a closed room starts nothing and toasts the ended text.
        bridge(web, j("Pay_down", "26"));
        idleFor(0);
        assertNull(started(login));
        assertEquals("直播已结束", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamPlayerReportsAndEndsOnCompletion() throws Exception {
        room("Publish", "Publish/start");
        // A 40000 ms duration lets the player reach completion after 40 s of looper time.
        ShadowMediaMetadataRetriever.addMetadata(pull, MediaMetadataRetriever.METADATA_KEY_DURATION, "40000");
        PlvideoActivity play = open(pull);
        // The screen's own page must get the watch URL built from the start() extras: uid, channel
        // hd, empty types and the city.
        assertTrue(lastUrl(play.findViewById(R.id.plvideo_web)).endsWith("//Home/Watch?uid=" + streamer + "&channel=hd&types=&city=上海"));
        PLVideoTextureView video = play.findViewById(R.id.VideoView);
        assertTrue(video.isPlaying());
        // One report naming this streamer is expected right away and a second only after 30000 ms
        // more; completion follows at 30000 + 10000 = 40000 ms, the registered duration.
        await(() -> sent("/Api/Rtmp/scout?buid=" + streamer + "&") == 1);
        idleFor(30000);
        await(() -> sent("/Api/Rtmp/scout?") == 2);
        idleFor(10000);
        assertEquals("播放结束", ShadowToast.getTextOfLatestToast());
        // Completion must toast, start LoginActivity with the end page in play_down, and finish
        // the player.
        Intent end = started(play);
        assertEquals(LoginActivity.class.getName(), end.getComponent().getClassName());
        assertTrue(end.getStringExtra("play_down").endsWith("//Home/Watch/end?buid=" + streamer));
        assertTrue(play.isFinishing());
        // A further minute adds no report, so reporting stops once the screen has ended.
        idleFor(60000);
        assertEquals(2, sent("/Api/Rtmp/scout?"));
    }

    @Test
    public void filePlayerTakesItsSizeAndStaysOnCompletionOrError() throws Exception {
        // Nested boxes: moov of 108 bytes (the whole buffer) holds trak of 100, which holds tkhd
        // of 92; each size counts its own 8-byte header, so the tkhd body starts at byte 24.
        ByteBuffer mp4 = ByteBuffer.allocate(108).putInt(108).put("moov".getBytes()).putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes());
        // In a version-0 tkhd, width and height are the last two 4-byte fields at body offsets 76
        // and 80, giving 24 + 76 = 100 and 104; they are 16.16 fixed-point, hence the 16-bit
        // shift.
        mp4.putInt(100, 320 << 16).putInt(104, 240 << 16); // a video track header's size fields
        Files.write(new File(bucket, "clip.mp4").toPath(), mp4.array());
        String url = "http://upload.example/clip.mp4";
        ShadowMediaMetadataRetriever.addMetadata(url + "?v=1", MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        PlvideoActivity play = open(url + "?v=1");
        // Expects 240 high and 320 wide in preferences after exactly one avinfo request for the
        // clip; the ?v=1 query is not part of that request's path.
        await(() -> "240".equals(PrefUtil.getString("streams_height", "0", play)));
        assertEquals("320", PrefUtil.getString("streams_width", "0", play));
        assertEquals(1, sent("/clip.mp4?avinfo"));
        // After the 3000 ms duration a file only toasts the end: the screen stays open, starts
        // nothing and sends no report.
        idleFor(3000);
        assertEquals("播放结束", ShadowToast.getTextOfLatestToast());
        assertFalse(play.isFinishing());
        assertNull(started(play));
        assertEquals(0, sent("/scout?"));

        String missing = "http://upload.example/missing.mp4";
        // The missing file makes the metadata retriever throw; the screen must toast the
        // network-error text and stay open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException("404"));
        PlvideoActivity broken = open(missing);
        idleFor(0);
        assertEquals("网络出错", ShadowToast.getTextOfLatestToast());
        assertFalse(broken.isFinishing());
    }

    @Test
    public void controlBarPlaysPausesAndSeeks() throws Exception {
        String url = "http://upload.example/long.mp4";
        // With 60000 ms, a seek to progress p must land at 60000 * p / 1000 ms, e.g. 500 gives
        // 30000.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        PlvideoActivity play = open(url);
        PLVideoTextureView video = play.findViewById(R.id.VideoView);
        // A tap on the video shows the control popup, which controls() waits for and returns.
        touch(video);
        PopupWindow popup = controls(play);
        View bar = popup.getContentView();
        bar.findViewById(R.id.play_pause).performClick();
        assertFalse(video.isPlaying());
        SeekBar seek = bar.findViewById(R.id.seek_bar);
        // Dragging at the bar's centre must give a progress near the middle, between 300 and 700.
        drag(seek);
        assertTrue(seek.getProgress() > 300 && seek.getProgress() < 700);
        assertEquals(60000L * seek.getProgress() / 1000, video.getCurrentPosition());
        bar.findViewById(R.id.play_pause).performClick();
        assertTrue(video.isPlaying());
        View controller = getField(play, "mediaController");
        for (boolean playing : new boolean[]{false, true}) { // a space key's press and release toggle once
            controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
            controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
            assertEquals(playing, video.isPlaying());
        }

        // After one increase, 2000 ms of looper time must advance the video by more than 2000 ms.
        idleFor(2000);
        long at = video.getCurrentPosition();
        bar.findViewById(R.id.speed_increase).performClick();
        idleFor(2000);
        assertTrue(video.getCurrentPosition() - at > 2000);
        // Eight decreases go past the floor; 2000 ms of looper time must then advance exactly 1000
        // ms.
        for (int i = 0; i < 8; i++) bar.findViewById(R.id.speed_decrease).performClick();
        at = video.getCurrentPosition();
        idleFor(2000);
        assertEquals(1000, video.getCurrentPosition() - at); // never below half speed
        // The popup is still up 2000 ms after the last click and gone after 4000 ms, so it hides
        // on its own in between.
        assertTrue(popup.isShowing());
        idleFor(2000);
        assertFalse(popup.isShowing());

        // No duration is registered for the pull address in this test; a seek on it must fail with
        // a toast while playback goes on.
        PlvideoActivity live = open(pull);
        touch(live.findViewById(R.id.VideoView));
        drag(controls(live).getContentView().findViewById(R.id.seek_bar));
        assertEquals("failed to seek !", ShadowToast.getTextOfLatestToast());
        assertTrue(((PLVideoTextureView) live.findViewById(R.id.VideoView)).isPlaying());
    }

    @Test
    public void pageCallsOnThePlayerScreen() throws Exception {
        room("Publish", "Publish/start");
        PlvideoActivity play = open(pull);
        WebView web = play.findViewById(R.id.plvideo_web);
        shareTwice(web, streamer);
        // Anchor_person, Plvideo_personal and Bangdan differ only in call name, code and key; each
        // must reopen LoginActivity at the given address.
        page(play, "http://stream.example/Home/Anchor?uid=" + streamer, "Anchor_person", "9", "watch");
        page(play, "http://stream.example/Home/User?a=1", "Plvideo_personal", "16", "personal");
        page(play, "http://stream.example/Home/Rank", "Bangdan", "18", "Bangdan_url");
        // Recharge must pass its fields as one form string, both in the str extra and the str1
        // preference, plus a payment URL ending in //Home/pay/payment.
        bridge(web, j("Recharge", "17", "type", "1", "uid", viewer, "money", "6", "rechargegoods", "3"));
        Intent pay = started(play);
        String form = "type=1&uid=" + viewer + "&money=6&rechargegoods=3";
        assertEquals(form, pay.getStringExtra("str"));
        assertEquals(form, PrefUtil.getString("str1", "0", play));
        assertTrue(pay.getStringExtra("payment").endsWith("//Home/pay/payment"));
        // Play_endlive also finishes the player, and a further minute adds no report beyond the
        // first.
        page(play, "http://stream.example/Home/Home", "Play_endlive", "8", "home_url");
        assertTrue(play.isFinishing());
        idleFor(60000);
        assertEquals(1, sent("/Api/Rtmp/scout?"));

        // Left through the ranking key: once the screen is destroyed, no more reports.
        ActivityController<PlvideoActivity> left = start(pull);
        await(() -> sent("/Api/Rtmp/scout?") == 2);
        page(left.get(), "http://stream.example/Home/Rank", "Bangdan", "18", "Bangdan_url");
        // The screen is left by the ranking call and then destroyed; 60 s of looper time plus 500
        // ms of real time must bring no third report.
        left.pause().stop().destroy();
        idleFor(60000);
        Thread.sleep(500);
        assertEquals(2, sent("/Api/Rtmp/scout?"));
    }

    // A page call carrying a (URL-encoded) address opens the home screen with it.
    private void page(PlvideoActivity play, String url, String name, String code, String key) throws Exception {
        bridge(play.findViewById(R.id.plvideo_web), j(name, code, key, URLEncoder.encode(url, "UTF-8")));
        Intent next = started(play);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, URLDecoder.decode(next.getStringExtra("name"), "UTF-8"));
    }

    // Moves the streamer's room through the given backend steps with the streamer's own signature.
    private void room(String... steps) {
        // The assert message is the backend's full answer, so a failed step shows why; ending with
        // signIn(viewer) leaves the viewer signed in for the rest of the test.
        signIn(streamer);
        for (String step : steps) {
            String answer = LiveApi.requestText(context(), LiveApi.buildSignedUserUrl("http://stream.example//Api/" + step, context()));
            assertTrue(answer, answer.contains("\"status\":1"));
        }
        signIn(viewer);
    }

    private Intent player(LoginActivity login, String rtmp) {
        // Takes the next start from the login screen and checks that it opens the player for this
        // streamer at the given address; the intent is returned for further checks.
        Intent play = started(login);
        assertEquals(PlvideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(rtmp, play.getStringExtra("rtmp"));
        assertEquals(streamer, play.getStringExtra("watch"));
        return play;
    }

    private PlvideoActivity open(String url) {
        return start(url).get();
    }

    private ActivityController<PlvideoActivity> start(String url) {
        // Every player gets the same extras: channel hd, empty types and the city, which the
        // watch-page URL check relies on.
        Intent i = new Intent(context(), PlvideoActivity.class).putExtra("rtmp", url).putExtra("watch", streamer)
                .putExtra("channel", "hd").putExtra("types", "").putExtra("city", "上海");
        return Robolectric.buildActivity(PlvideoActivity.class, i).setup();
    }

    private static PopupWindow controls(PlvideoActivity play) {
        // The bar sits in the private mediaController field; idling before the check lets a show
        // posted by the tap run first.
        PlaybackControlView bar = getField(play, "mediaController");
        idleFor(0);
        assertTrue(bar.getPopupWindow().isShowing());
        return bar.getPopupWindow();
    }

    private static void touch(View v) {
        // A single ACTION_UP at (5, 5), with no DOWN before it, is the tap the tests use to bring
        // up the controls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static void drag(SeekBar bar) {
        // Presses and releases at the bar's centre 50 ms apart, then gives the looper 300 ms to
        // handle the seek.
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(300);
    }
}
