// Stand-in for PLDroidMediaStreaming's camera + encoder + RTMP push manager: keeps the settings and reports state changes on the main thread (no capture, no network).
package com.qiniu.pili.droid.streaming;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MediaStreamingManager {
    private static final String TAG = "MediaStreamingManager";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GLSurfaceView preview;
    private CameraStreamingSetting setting;
    private StreamingProfile profile;
    private StreamingStateChangedListener listener;
    private boolean logging, cameraOpen, streaming, encodingMirror;

    /** The preview gets a renderer that clears it; there are no camera frames to draw. */
    public MediaStreamingManager(Context context, GLSurfaceView preview, AVCodecType codecType) {
        this.preview = preview;
        preview.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                gl.glClearColor(0f, 0f, 0f, 1f);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                gl.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            }
        });
        preview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public synchronized boolean prepare(CameraStreamingSetting setting, StreamingProfile profile) {
        this.setting = setting;
        this.profile = profile;
        return setting != null && profile != null;
    }

    public void setStreamingStateListener(StreamingStateChangedListener listener) {
        this.listener = listener;
    }

    public void setNativeLoggingEnabled(boolean enabled) {
        logging = enabled;
    }

    private void report(final StreamingState state, final Object extra) {
        if (logging) {
            Log.i(TAG, state + (extra != null ? " " + extra : ""));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStateChanged(state, extra);
                }
            }
        });
    }

    private void keepScreenOn(final boolean on) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                preview.setKeepScreenOn(on);
            }
        });
    }

    /** Opens the camera of the prepared setting: PREPARING, then READY. */
    public synchronized boolean resume() {
        if (setting == null || profile == null) {
            return false;
        }
        preview.onResume();
        if (!cameraOpen) {
            cameraOpen = true;
            report(StreamingState.PREPARING, null);
            report(StreamingState.READY, null);
        }
        return true;
    }

    /** Stops a running stream and closes the camera. */
    public synchronized void pause() {
        stopStreaming();
        if (cameraOpen) {
            cameraOpen = false;
            preview.onPause();
        }
    }

    /** Needs an open camera and a publish URL: CONNECTING, then STREAMING. */
    public synchronized boolean startStreaming() {
        if (!cameraOpen || profile.publishUrl == null) {
            return false;
        }
        if (!streaming) {
            streaming = true;
            keepScreenOn(true);
            report(StreamingState.CONNECTING, profile.publishUrl);
            report(StreamingState.STREAMING, null);
        }
        return true;
    }

    public synchronized boolean stopStreaming() {
        if (!streaming) {
            return false;
        }
        streaming = false;
        keepScreenOn(false);
        report(StreamingState.SHUTDOWN, null);
        return true;
    }

    /** Stops a running stream, closes the camera and drops the listener: the manager is done. */
    public synchronized void destroy() {
        pause();
        listener = null;
    }

    /** Toggles between the back (0) and front (1) camera; CAMERA_SWITCHED carries the new id. */
    public synchronized boolean switchCamera() {
        if (!cameraOpen) {
            return false;
        }
        setting.setCameraId(setting.cameraId == 0 ? 1 : 0);
        report(StreamingState.CAMERA_SWITCHED, setting.cameraId);
        return true;
    }

    public synchronized boolean setEncodingMirror(boolean mirror) {
        encodingMirror = mirror;
        return true;
    }

    public synchronized void updateFaceBeautySetting(CameraStreamingSetting.FaceBeautySetting beauty) {
        setting.setFaceBeautySetting(beauty);
    }
}
