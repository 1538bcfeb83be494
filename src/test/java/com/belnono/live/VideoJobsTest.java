/*
 * Robolectric tests of the short-video flow. A Record_video page call opens VideoActivity, and a
 * held record button makes a clip whose bytes and metadata the test supplies. Done returns to
 * LoginActivity with the file name, and later page calls show the clip's thumbnail and publish it.
 * Publishing is checked by the bucket folder gaining an .mp4 with the same bytes and by the page
 * moving to CIRCLE. The second test calls LiveApi directly to check a refused publish and a failed
 * upload-token fetch.
 */
package com.belnono.live;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.util.LiveApi;


import com.belnono.live.activity.LoginActivity;
import com.belnono.live.camera.VideoActivity;
import com.belnono.live.view.RecordButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoJobsTest extends AppTest {
    /**
     * Compared with equals, so the doubled slash must stay exactly as written.
     */
    private static final String CIRCLE = "http://live.example//Home/Circle/video";
    private LoginActivity home;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        home = Robolectric.buildActivity(LoginActivity.class).setup().get();
        web = home.findViewById(R.id.login_web);
    }

    @Test
    public void recordedVideoGetsAThumbnailAndIsPublishedToTheCircle() throws Exception {
        bridge(web, "{\"Record_video\":\"29\"}");
        Intent record = shadowOf(home).getNextStartedActivity();
        // Registers camera 0 before VideoActivity is built, so the screen has a camera to open
        // during setup().
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, record).setup().get();
        RecordButton button = video.findViewById(R.id.recordButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The output path is private, so it is read by reflection; the test fills that file and
        // later expects the same path in the returning intent.
        Field recording = VideoActivity.class.getDeclaredField("mFileName");
        recording.setAccessible(true);
        String clip = (String) recording.get(video);
        // The recorder under test writes no frames: give the file content and the frame a real one would have.
        byte[] bytes = "ftypmp42 recorded clip".getBytes();
        Files.write(new File(clip).toPath(), bytes);
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // The frame is registered at 1500000 µs, which is 1.5 s, the middle of the 3000 ms clip
        // described above.
        ShadowMediaMetadataRetriever.addFrame(clip, 1500000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Three seconds of looper time pass while the button is held, matching the 3000 ms
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // With the recorded frame as thumbnail, delete, play and done stay whole on the screen.
        int screen = video.getWindow().getDecorView().getWidth();
        for (int id : new int[]{R.id.camera_remove, R.id.btnPlayVideo, R.id.recording_done}) {
            View control = video.findViewById(id);
            int[] at = new int[2];
            control.getLocationOnScreen(at);
            // Each control needs a real width and must lie between x = 0 and the decor view's
            // width.
            assertTrue(control.getWidth() > 0 && at[0] >= 0 && at[0] + control.getWidth() <= screen);
        }
        video.findViewById(R.id.recording_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(video).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // Done must send LoginActivity the same path under the mFileName extra; that intent opens
        // the next page.
        assertEquals(clip, back.getStringExtra("mFileName"));

        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        WebView pageWeb = page.findViewById(R.id.login_web);
        bridge(pageWeb, "{\"Short_video\":\"30\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The thumbnail is expected as a JPEG data URL handed to the page's show_pic script.
        assertTrue(lastUrl(pageWeb).startsWith("javascript:show_pic (\"data:image/jpeg;base64,/9j/"));

        // Files in the bucket before publishing, so the new .mp4 can be told apart from ones other
        // tests left.
        List<File> before = Arrays.asList(bucket.listFiles());
        bridge(pageWeb, "{\"Video_issue\":\"31\",\"issue\":{\"private\":\"0\",\"p_u_id\":\"\",\"p_list\":\"\",\"detail_addr\":\"\","
                + "\"a_u_id\":\"\",\"city\":\"上海\",\"address\":\"\",\"content\":\"hello\",\"u_id\":\"7\"}}");
        await(() -> CIRCLE.equals(lastUrl(pageWeb)));
        // get() throws if no new .mp4 arrived, failing the test; the copy must hold exactly the
        // bytes written at the start.
        File mp4 = Arrays.stream(bucket.listFiles()).filter(f -> !before.contains(f) && f.getName().endsWith(".mp4")).findFirst().get();
        assertArrayEquals(bytes, Files.readAllBytes(mp4.toPath()));
    }

    @Test
    public void refusedPublishShowsTheServersMessage() throws Exception {
        // Publishes files the bucket does not hold; the server's message must appear in a shown
        // dialog and the page must not move to CIRCLE.
        LiveApi.publishVideo(home, "0", "", "", "", "", "", "", "hello", "7",
                "upload.example/missing.mp4", "upload.example/missing.jpg", web);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("视频不存在", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNotEquals(CIRCLE, lastUrl(web));

        // A publish whose upload token cannot be fetched says so.
        networkDown();
        LiveApi.requestQiniuToken(home, "", "", "0", "", "", "", "", "", "", "hello", "7", web);
        await(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
