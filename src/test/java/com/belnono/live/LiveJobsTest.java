/*
 * Exercises the live screen, MediaSendActivity, through the page bridge: going live, start and end
 * reports, camera, beauty, location, sharing and photos. Before each test, signIn stores a new uid
 * with its key, and recordRequests points this JVM's HTTP proxy at a local relay. The relay copies
 * each request line into requests and forwards the exchange to the test server, while a proxied
 * IWXAPI records sendReq calls into wxSent. Tests count paths with sent and drive the main looper
 * with await or idleFor.
 */
package com.belnono.live;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import app.util.PrefUtil;

import com.belnono.live.activity.LoginActivity;
import com.belnono.live.activity.MediaSendActivity;
import com.belnono.live.activity.image.ImageOneActivity;
import com.belnono.live.app.MyApp;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class LiveJobsTest extends AppTest {
    /**
     * Relay threads add lines while the test thread counts them in sent, so a copy-on-write list
     * lets both sides proceed without locking.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static final List<BaseReq> wxSent = new ArrayList<>();
    /**
     * Opened once and kept for every later test; each setUp only points the proxy port at it
     * again.
     */
    private static ServerSocket relay;
    /**
     * Volatile because relay threads read it while the test thread sets and clears it.
     */
    private static volatile boolean chunked;
    private static int counter;
    String uid;

    @Before
    public void setUp() throws Exception {
        // The uid joins the low five digits of nanoTime with a rising counter: a nanoTime ending
        // in 04321 and counter 0 give "s43210".
        uid = signIn("s" + System.nanoTime() % 100000 + counter++);
        // Runs after AppTest's own @Before, which points the proxy straight at the server;
        // recordRequests then replaces that port with the relay's.
        recordRequests();
    }

    @After
    public void plainAnswers() {
        chunked = false;
    }

    // The backend's answers come in chunks without a length, as servers stream them.
    @Test
    public void goLiveOpensThePublisherWithASignedPublishUrl() throws Exception {
        chunked = true;
        MediaSendActivity send = goLive();
        assertEquals("http://api.host.example//Home/Live/ready", lastUrl(send.findViewById(R.id.main_web)));
        assertFalse(ShadowLog.getLogsForTag("-----PREPARING").isEmpty());

        // A wrong stored key makes the signed request fail, so a toast appears and started finds
        // no new screen.
        PrefUtil.putString("key", "wrong", context());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        bridge(login.findViewById(R.id.login_web), j("Recording_livetravel", "2"));
        // Zero milliseconds still runs every task that is already due, such as the posted toast.
        idleFor(0);
        assertEquals("创建房间失败", ShadowToast.getTextOfLatestToast());
        assertNull(started(login));

        // Without a publish URL the screen still shows its page, pauses and resumes.
        MediaSendActivity bare = Robolectric.buildActivity(MediaSendActivity.class, new Intent()).setup().pause().resume().get();
        assertEquals("http://api.host.example//Home/Live/ready", lastUrl(bare.findViewById(R.id.main_web)));

        // The page calls from the bridge's own thread; a network error there is toasted.
        networkDown();
        // The thread cannot throw into the test, so any exception is kept in this array and
        // checked after join.
        Exception[] thrown = new Exception[1];
        Thread page = new Thread(() -> {
            try {
                bridge(login.findViewById(R.id.login_web), j("Recording_livetravel", "2"));
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        page.start();
        page.join();
        idleFor(0);
        assertNull(thrown[0]);
        assertEquals("Network error!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAndEndStreamingReportToTheBackend() throws Exception {
        MediaSendActivity send = goLive();
        WebView web = send.findViewById(R.id.main_web);
        View preview = send.findViewById(R.id.cameraPreview_surfaceView);
        bridge(web, j("Recording_satrtlive", "1"));
        // The start call is followed by one start report and one scout report, and the screen is
        // kept on while streaming.
        await(() -> sent("/Api/Publish/start?") == 1 && sent("/Api/Publish/scout?") == 1);
        assertTrue(preview.getKeepScreenOn());
        // Moving the looper's clock forward 30 seconds brings one more scout report.
        idleFor(30000);
        await(() -> sent("/Api/Publish/scout?") == 2);

        bridge(web, j("Recording_endlive", "0"));
        await(() -> sent("/Api/Publish/close?") == 1);
        assertFalse(preview.getKeepScreenOn());
        // A further 60 seconds with the count still at 2 shows that the reports stopped at the end
        // call.
        idleFor(60000);
        assertEquals(2, sent("/Api/Publish/scout?"));
        bridge(web, j("Recording_downlive", "4"));
        assertTrue(send.isFinishing());

        MediaSendActivity ready = goLive();
        bridge(ready.findViewById(R.id.main_web), j("Reay_down", "5"));
        assertTrue(ready.isFinishing());
        await(() -> sent("/Api/Publish/close?") == 2);

        // A live screen closed without the end-live call stops its reports.
        ActivityController<MediaSendActivity> left = Robolectric.buildActivity(MediaSendActivity.class, goLiveIntent()).setup();
        bridge(left.get().findViewById(R.id.main_web), j("Recording_satrtlive", "1"));
        await(() -> sent("/Api/Publish/scout?") == 3);
        left.pause().stop().destroy();
        // The 500 ms of real time give any request already under way a chance to reach the relay
        // before the count is checked.
        idleFor(60000);
        Thread.sleep(500);
        assertEquals(3, sent("/Api/Publish/scout?"));
    }

    @Test
    public void cameraBeautyAndPageAnswersOnTheLiveScreen() throws Exception {
        ActivityController<MediaSendActivity> controller = Robolectric.buildActivity(MediaSendActivity.class, goLiveIntent()).setup();
        MediaSendActivity send = controller.get();
        WebView web = send.findViewById(R.id.main_web);
        // getField reads private fields by reflection; the setting object is then inspected after
        // each page call.
        CameraStreamingSetting setting = getField(send, "cameraStreamingSetting");
        bridge(web, j("Switch_camera", "3"));
        assertEquals(0, (int) getField(setting, "cameraId"));
        bridge(web, j("Recording_Mirror", "7"));
        assertTrue(getField(setting, "frontCameraMirror"));
        bridge(web, j("Recording_Mirror", "7"));
        assertFalse(getField(setting, "frontCameraMirror"));
        // Each beauty value is scaled by 1/100 into its own field: 50, 8 and 100 give beautyLevel
        // 0.5, whiten 0.08 and redden 1.0. Beauty_overall 40 then sets all three to 0.4.
        bridge(web, j("Beauty_microdermabrasion", "50"));
        bridge(web, j("Beauty_whitening", "8"));
        bridge(web, j("Beauty_rosy", "100"));
        assertEquals("0.5 0.08 1.0", beauty(setting.getFaceBeautySetting()));
        bridge(web, j("Beauty_overall", "40"));
        assertEquals("0.4 0.4 0.4", beauty(setting.getFaceBeautySetting()));

        // The granted permission and a simulated GPS fix at 31.25, 121.5 let Ready_location answer
        // through calllatlng with "lat,lng".
        shadowOf(send.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        bridge(web, j("Ready_location", "22"));
        idleFor(0);
        assertEquals("javascript:calllatlng (\"31.25,121.5\")", lastUrl(web));

        shareTwice(web, uid);
        bridge(web, j("Taking_pictures", "11"));
        // The photo call starts the capture action for a result. An 8 by 8 bitmap returned in the
        // "data" extra comes back to the page as a base64 JPEG data URL.
        Intent camera = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(lastUrl(web).startsWith("javascript:Media_img(\"data:image/jpeg;base64,/9j/"));

        bridge(web, j("Photo_album", "10"));
        assertEquals(ImageOneActivity.class.getName(), started(send).getComponent().getClassName());
        // Stands for the picked image; on resume the screen hands it to Media_img and resets the
        // pref to "0".
        PrefUtil.putString("image_paths", "data:image/jpeg;base64,AAAA", send);
        controller.pause().resume();
        assertEquals("javascript:Media_img(\"data:image/jpeg;base64,AAAA\")", lastUrl(web));
        assertEquals("0", PrefUtil.getString("image_paths", "0", send));
    }

    // The page's share calls for both scenes (20 friend, 21 timeline) reach WeChat with the decoded link and the avatar as thumb.
    static void shareTwice(WebView web, String uid) throws Exception {
        // Scene "20" is sent first and "21" second, so wxSent holds the session request and then
        // the timeline one. The avatar and the link go in URL-encoded, and each request must carry
        // the decoded link, the title with a trailing space and a non-empty thumb.
        String link = "http://stream.example/Home/Watch?uid=" + uid;
        for (String scene : new String[]{"20", "21"}) {
            bridge(web, j("share_watch", scene, "share_title", "直播", "share_description", "来看", "share_avatar",
                    URLEncoder.encode("http://upload.example/avatar.png", "UTF-8"), "share_url", URLEncoder.encode(link, "UTF-8")));
        }
        assertEquals(2, wxSent.size());
        for (int i = 0; i < 2; i++) {
            SendMessageToWX.Req req = (SendMessageToWX.Req) wxSent.get(i);
            assertEquals(i == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("直播 ", req.message.title);
            assertTrue(req.message.thumbData.length > 0);
        }
    }

    // A page call's JSON from name/value pairs.
    static String j(String... kv) {
        // Pairs kv[i] with kv[i+1] in order, with no escaping, so it needs an even count. For
        // example, j("a","1","b","2") gives {"a":"1","b":"2"}.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) s.append(i == 0 ? "{\"" : ",\"").append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        return s.append('}').toString();
    }

    private static String beauty(CameraStreamingSetting.FaceBeautySetting f) {
        return f.beautyLevel + " " + f.whiten + " " + f.redden;
    }

    private MediaSendActivity goLive() throws Exception {
        return Robolectric.buildActivity(MediaSendActivity.class, goLiveIntent()).setup().get();
    }

    // The home page's go-live call: a signed Publish request, then the publisher screen with its URL.
    private Intent goLiveIntent() throws Exception {
        // Drives a fresh home screen's go-live call. The Publish request is signed with the key
        // that signIn stored, so the URL in the extra ends with this test's uid.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        bridge(login.findViewById(R.id.login_web), j("Recording_livetravel", "2"));
        Intent next = started(login);
        assertEquals(MediaSendActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("rtmp://push.stream.example/live/" + uid, next.getStringExtra("stream_publish_url"));
        return next;
    }

    // Stores a web login for the user, as the home page's {uid,key} call does.
    static String signIn(String uid) {
        PrefUtil.putString("uid", uid, context());
        PrefUtil.putString("key", Server.userKey(uid), context());
        return uid;
    }

    // The next activity the screen started, past BaseActivity's permission request.
    static Intent started(Activity a) {
        // Intents with no component, such as the permission request, are skipped by recursion;
        // null means no screen was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i != null && i.getComponent() == null ? started(a) : i;
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int sent(String path) {
        int n = 0;
        // Counts by substring. The trailing ? in paths such as "/Api/Publish/scout?" keeps a
        // longer path with the same start from matching.
        for (String r : requests) n += r.contains(path) ? 1 : 0;
        return n;
    }

    // Notes each HTTP request line (through a relay to the backend stand-in) and each WeChat request.
    static void recordRequests() throws Exception {
        requests.clear();
        wxSent.clear();
        // The proxy records each sendReq argument. Methods returning boolean answer true, and
        // every other method answers null.
        MyApp.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (p, m, a) -> {
            if (m.getName().equals("sendReq")) wxSent.add((BaseReq) a[0]);
            return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
        // AppTest empties the bucket before each test, so the 64 by 64 PNG avatar is written
        // again; a length of 0 also covers a file that does not exist.
        if (new File(bucket, "avatar.png").length() == 0) {
            try (OutputStream out = new FileOutputStream(new File(bucket, "avatar.png"))) {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        if (relay == null) {
            // Binds a free loopback port with a backlog of 50. One daemon thread accepts
            // connections and hands each one to its own daemon thread.
            relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            daemon(() -> {
                while (true) {
                    Socket c = relay.accept();
                    daemon(() -> relay(c));
                }
            });
        }
        System.setProperty("http.proxyPort", String.valueOf(relay.getLocalPort()));
    }

    interface Job {
        void run() throws Exception;
    }

    /**
     * Exceptions end the thread silently, and daemon threads do not keep the JVM alive after the
     * tests.
     */
    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
                // the other side closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void relay(Socket client) throws Exception {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time up to the blank line that ends the header, so no body bytes
            // are taken from in before pipe forwards them.
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) head.append((char) b);
            requests.add(head.substring(0, head.indexOf("\r")));
            if (head.indexOf("?avinfo") > 0) Thread.sleep(1000); // a device's network is slower than the screen's set-up
            // ISO-8859-1 maps each char back to the one byte it was read from, so the header
            // reaches the server unchanged.
            s.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            // The rest of the client's stream, such as a request body, flows to the server on its
            // own thread while this thread carries the answer back. Both sockets close when the
            // answer ends.
            daemon(() -> pipe(in, s.getOutputStream()));
            if (chunked) rechunk(s.getInputStream(), c.getOutputStream());
            else pipe(s.getInputStream(), c.getOutputStream());
        }
    }

    // The whole answer again, its body sent as two chunks with a pause between them.
    private static void rechunk(InputStream in, OutputStream out) throws Exception {
        // Reads the server's whole answer before sending anything; body is the index just past the
        // blank line.
        String reply = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        int body = reply.indexOf("\r\n\r\n") + 4;
        // Cutting at body - 2 keeps the last header's line end but drops the blank line, so
        // Transfer-Encoding can be appended before a new blank line.
        out.write((reply.substring(0, body - 2).replaceAll("Content-Length: \\d+\r\n", "") + "Transfer-Encoding: chunked\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        String rest = reply.substring(body);
        // A 10-character body goes out as "5\r\n" plus five chars, twice; the empty third part
        // then writes "0\r\n\r\n", the closing chunk. In ISO-8859-1 chars equal bytes, so the hex
        // sizes are byte counts, and an odd length puts the extra char in the second half.
        for (String part : new String[]{rest.substring(0, rest.length() / 2), rest.substring(rest.length() / 2), ""}) {
            out.write((Integer.toHexString(part.length()) + "\r\n" + part + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread.sleep(50);
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        // Stops at the end of the stream, when read returns -1. Each block is flushed so the other
        // side sees it at once.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            out.flush();
        }
    }
}
