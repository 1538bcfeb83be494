/*
 * Records short clips on one SurfaceView that the Camera preview, a MediaRecorder and a
 * MediaPlayer share, so the preview and the player never run together: playback closes the camera,
 * and releasing the player reopens it. Holding RecordButton runs startRecording. A 100 ms tick
 * fills the progress bar and stops recording at the limit chosen in the tabs, and releasing the
 * button also stops it. The kept clip's path lives in mFileName, which drives the action buttons
 * and the thumbnail. A new recording or a video picked from the album deletes the previous file
 * only after it succeeds.
 */
package com.belnono.live.camera;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.storage.StorageUtil;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnono.live.R;
import com.belnono.live.activity.LoginActivity;
import com.belnono.live.base.BaseActivity;
import com.belnono.live.view.CustomHorizontalProgresWithNum;
import com.belnono.live.view.RecordButton;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

/**
 * Short video recorder: camera preview, hold the record button to record (up to the length chosen
 * in the tabs), play, delete or pick a video from the album, and hand the file to LoginActivity.
 */
public class VideoActivity extends BaseActivity implements SurfaceHolder.Callback {

    private static final int REQUEST_PICK_VIDEO = 1;
    /**
     * Indexed by tab position, so its order must match the tab labels set in onCreate; each value
     * is a recording limit in seconds.
     */
    private static final int[] MAX_SECONDS = {15, 30, 60};

    @BindView(R.id.sv_precamera)
    SurfaceView surfaceView;
    @BindView(R.id.horizontalProgress)
    CustomHorizontalProgresWithNum horizontalProgress;
    @BindView(R.id.recording_done)
    ImageView recordingDone;
    @BindView(R.id.flip)
    ImageView flip;
    @BindView(R.id.filter)
    ImageView filter;
    @BindView(R.id.beauty)
    ImageView beauty;
    @BindView(R.id.upload)
    ImageView upload;
    @BindView(R.id.tv_messagetoast)
    TextView tv_messagetoast;
    @BindView(R.id.recordButton)
    RecordButton recordButton;
    @BindView(R.id.btnPlayVideo)
    Button btnPlayVideo;
    @BindView(R.id.camera_remove)
    Button camera_remove;
    @BindView(R.id.iv_photes)
    ImageView ivPhotes;
    @BindView(R.id.comntab)
    SegmentTabLayout comntab;

    private Camera camera;
    private int cameraId;
    /**
     * Rotation in degrees written into the recorded file, computed in openCamera from the sensor
     * orientation and the display rotation.
     */
    private int orientationHint;
    /**
     * Set by the surface callbacks; preview can start only once this is true and a camera is open.
     */
    private boolean surfaceReady;
    private MediaRecorder recorder;
    private MediaPlayer player;
    /**
     * Absolute path of the kept clip, or null when there is none; null hides the done, upload,
     * play and delete buttons.
     */
    private String mFileName;
    /**
     * Uptime at recording start; tick measures elapsed time from it, so wall-clock changes don't
     * affect the limit.
     */
    private long recordStart;
    private int maxSeconds = MAX_SECONDS[0];
    /**
     * Position in the camera's supported color-effect list; it is advanced before use, so the
     * first filter tap picks entry 1.
     */
    private int effectIndex;

    private final Handler handler = new Handler();
    private final Runnable hideHint = () -> tv_messagetoast.setVisibility(View.GONE);
    /**
     * Runs every 100 ms while recording; progress is in milliseconds to match the bar max of
     * maxSeconds * 1000. With the 15-second tab, once elapsed reaches 15000 it stops recording
     * instead of rescheduling itself.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - recordStart;
            horizontalProgress.setProgress((int) elapsed);
            if (elapsed >= maxSeconds * 1000L) {
                stopRecording();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Builds 8 characters, each drawn independently from the 62 letters and digits, so there are
     * 62^8 possible results.
     */
    public static String getRandomString() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        setUnbinder(ButterKnife.bind(this));
        // Preview waits for surfaceCreated, and registering here lets startPreview run as soon as
        // the surface exists.
        surfaceView.getHolder().addCallback(this);
        horizontalProgress.setMax(maxSeconds * 1000);
        comntab.setTabData(new String[]{"15秒", "30秒", "60秒"});
        comntab.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Tab changes are ignored while recording, so the limit and the bar scale can't
                // shift in the middle of a clip.
                if (recorder == null) {
                    maxSeconds = MAX_SECONDS[position];
                    horizontalProgress.setMax(maxSeconds * 1000);
                }
            }

            @Override
            public void onTabReselect(int position) {
            }
        });
        recordButton.setOnRecordListener(new RecordButton.OnRecordListener() {
            @Override
            public void onRecordStart() {
                startRecording();
            }

            @Override
            public void onRecordStop() {
                // startRecording can fail and leave recorder null, and stopRecording dereferences
                // it, so this call is guarded.
                if (recorder != null) stopRecording();
            }
        });
        updateButtons();
        hint("按住按钮录制视频");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preview starts here only if the surface already exists; otherwise surfaceCreated starts
        // it.
        openCamera();
    }

    @Override
    protected void onPause() {
        // Order matters. The recorder must stop while the camera still exists because
        // releaseRecorder relocks it. releasePlayer reopens the camera, so releaseCamera must come
        // after it to leave the camera closed while paused.
        if (recorder != null) stopRecording();
        releasePlayer();
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending tick and hint-hiding callbacks so none of them run after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // Only the preview stops; the camera stays open, so a new surface can restart it through
        // surfaceCreated.
        if (camera != null) camera.stopPreview();
    }

    private void openCamera() {
        // The player draws on the same surface, so the camera is not opened while a player exists;
        // releasePlayer reopens it afterwards.
        if (camera != null || player != null) return;
        if (Camera.getNumberOfCameras() == 0) {
            hint("没有可用的摄像头");
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            hint("无法打开摄像头");
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation returns 0 to 3 quarter turns, so this gives 0, 90, 180 or 270 degrees.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the preview turns the opposite way to the file hint.
            // Example: sensor 270 and display 0 give hint 270 and preview 90.
            orientationHint = (info.orientation + degrees) % 360;
            camera.setDisplayOrientation((360 - orientationHint) % 360);
        } else {
            // Adding 360 keeps the result non-negative. Example: sensor 90 with the display
            // rotated 90 gives hint 0.
            orientationHint = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(orientationHint);
        }
        startPreview();
    }

    private void startPreview() {
        // Both openCamera and surfaceCreated call this, so whichever of the two happens last
        // starts the preview.
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            hint("无法打开预览");
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startRecording() {
        if (recorder != null) return;
        // Releasing the player reopens the camera, and openCamera covers the case where the camera
        // was still closed; a null camera after that means opening failed.
        releasePlayer();
        openCamera();
        if (camera == null) return;
        File file = StorageUtil.getCacheFile(this, "VID_" + System.currentTimeMillis() + ".mp4");
        Camera.Size size = camera.getParameters().getPreferredPreviewSizeForVideo();
        if (size == null) size = camera.getParameters().getPreviewSize();
        // MediaRecorder can take over the camera only after unlock; releaseRecorder relocks it.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        // MediaRecorder requires the sources before the output format, and the encoders and sizes
        // after it; reordering these setters throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoSize(size.width, size.height);
        recorder.setVideoFrameRate(30);
        // 3 * 1024 * 1024 = 3,145,728 bits per second.
        recorder.setVideoEncodingBitRate(3 * 1024 * 1024);
        recorder.setOrientationHint(orientationHint);
        recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        recorder.setOutputFile(file.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            releaseRecorder();
            hint("录制失败");
            return;
        }
        // The previous clip is deleted only after the new recording has started, so a failed start
        // keeps it.
        deleteRecording();
        mFileName = file.getAbsolutePath();
        recordStart = SystemClock.uptimeMillis();
        handler.post(tick);
        hint("录制中，松开结束");
    }

    private void stopRecording() {
        handler.removeCallbacks(tick);
        try {
            // stop throws when no valid data was recorded, as after a very short press; the new
            // file is then deleted.
            recorder.stop();
            hint("录制完成");
        } catch (RuntimeException e) {
            deleteRecording();
            hint("录制时间太短");
        }
        releaseRecorder();
        updateButtons();
    }

    private void releaseRecorder() {
        recorder.release();
        recorder = null;
        // Gives the camera back to this activity after the recorder used it; this needs the camera
        // to still be open.
        camera.lock();
    }

    private void deleteRecording() {
        if (mFileName != null) {
            new File(mFileName).delete();
            mFileName = null;
        }
        // Also clears the progress bar and the thumbnail, so the screen shows no clip until
        // updateButtons runs.
        horizontalProgress.setProgress(0);
        ivPhotes.setImageBitmap(null);
    }

    private void updateButtons() {
        int visibility = mFileName == null ? View.GONE : View.VISIBLE;
        recordingDone.setVisibility(visibility);
        upload.setVisibility(visibility);
        btnPlayVideo.setVisibility(visibility);
        camera_remove.setVisibility(visibility);
        if (mFileName != null) {
            // Builds the thumbnail from the file itself; a null result leaves the view empty.
            ivPhotes.setImageBitmap(ThumbnailUtils.createVideoThumbnail(mFileName, MediaStore.Images.Thumbnails.MINI_KIND));
        }
    }

    private void hint(String text) {
        tv_messagetoast.setText(text);
        tv_messagetoast.setVisibility(View.VISIBLE);
        // Cancelling the pending hide first gives each new hint its full 2 seconds.
        handler.removeCallbacks(hideHint);
        handler.postDelayed(hideHint, 2000);
    }

    private void playVideo() {
        // Works as a toggle: a second tap stops playback and brings the camera back.
        if (player != null) {
            releasePlayer();
            return;
        }
        // The camera preview must leave the shared surface before the player can draw on it.
        releaseCamera();
        player = new MediaPlayer();
        player.setOnCompletionListener(mp -> releasePlayer());
        try {
            player.setDisplay(surfaceView.getHolder());
            player.setDataSource(mFileName);
            player.prepare();
            player.start();
            btnPlayVideo.setText("停止");
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            hint("无法播放");
        }
    }

    private void releasePlayer() {
        if (player == null) return;
        player.release();
        // Cleared before openCamera, whose guard refuses to open the camera while a player exists.
        player = null;
        btnPlayVideo.setText("播放");
        openCamera();
    }

    private void setCameraParameter(boolean beautyTapped) {
        Camera.Parameters params = camera.getParameters();
        if (beautyTapped) {
            // Toggles exposure compensation between 0 and half the maximum. Example: a max of 12
            // gives 6 when on and 0 when off; a max below 2 halves to 0, so it stays off.
            params.setExposureCompensation(params.getExposureCompensation() == 0 ? params.getMaxExposureCompensation() / 2 : 0);
            beauty.setSelected(params.getExposureCompensation() != 0);
            hint(params.getExposureCompensation() != 0 ? "美颜已开启" : "美颜已关闭");
        } else {
            List<String> effects = params.getSupportedColorEffects();
            if (effects == null || effects.isEmpty()) {
                hint("不支持滤镜");
                return;
            }
            // Cycles with wrap-around, so with 3 effects the index goes 1, 2, 0; the modulo also
            // pulls a stale index back into range if the list is shorter after a camera switch.
            effectIndex = (effectIndex + 1) % effects.size();
            params.setColorEffect(effects.get(effectIndex));
            hint("滤镜: " + effects.get(effectIndex));
        }
        camera.setParameters(params);
    }

    @OnClick({R.id.recording_done, R.id.flip, R.id.filter, R.id.beauty, R.id.upload, R.id.btnPlayVideo, R.id.camera_remove, R.id.iv_photes})
    public void onViewClicked(View view) {
        // All buttons are ignored while recording, so the camera and the clip can't change
        // underneath the recorder.
        if (recorder != null) return;
        switch (view.getId()) {
            case R.id.recording_done:
            case R.id.upload:
                if (mFileName == null) {
                    hint("请先录制视频");
                    return;
                }
                // The path is passed under the extra key "mFileName", and this activity finishes
                // while the file stays in the cache.
                startActivity(new Intent(this, LoginActivity.class).putExtra("mFileName", mFileName));
                finish();
                break;
            case R.id.flip:
                if (Camera.getNumberOfCameras() > 1) {
                    // releasePlayer may reopen the old camera, so it runs before releaseCamera.
                    // The id then advances with wrap-around: with 2 cameras, 1 goes to 0.
                    releasePlayer();
                    releaseCamera();
                    cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
                    openCamera();
                }
                break;
            case R.id.filter:
            case R.id.beauty:
                if (camera != null) setCameraParameter(view.getId() == R.id.beauty);
                break;
            case R.id.btnPlayVideo:
                if (mFileName != null) playVideo();
                break;
            case R.id.camera_remove:
                // Playback stops first so the file is not deleted while the player is still
                // reading it.
                releasePlayer();
                deleteRecording();
                updateButtons();
                hint("已删除");
                break;
            case R.id.iv_photes:
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), REQUEST_PICK_VIDEO);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_VIDEO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        File file = StorageUtil.getCacheFile(this, "VID_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; each write copies
            // only the n bytes actually read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // The partial copy is removed and the current clip is left untouched.
            file.delete();
            hint("无法读取视频");
            return;
        }
        // The old clip is replaced only after the copy succeeded.
        deleteRecording();
        mFileName = file.getAbsolutePath();
        updateButtons();
    }
}
