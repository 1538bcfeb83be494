// Stand-in for PLDroidPlayer's video view: opens the source's metadata, keeps play state and reports to the listeners (no decoding).
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLOnAudioFrameListener;
import com.pili.pldroid.player.PLOnBufferingUpdateListener;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Plays nothing: unlike PLDroidPlayer, which decodes and renders the stream, this view reads only
 * the source's duration and size with MediaMetadataRetriever and runs a software clock for the
 * position. start, pause, seekTo and setPlaySpeed each rebase that clock on position and
 * startedAt, and schedule posts endRunnable for when it reaches the duration. Every listener call
 * is posted to the main looper through handler.
 */
public class PLVideoTextureView extends FrameLayout implements IMediaController.MediaPlayerControl {
    private static final int ASPECT_RATIO_FIT_PARENT = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AVOptions options = new AVOptions();
    private PLOnInfoListener infoListener;
    private PLOnVideoSizeChangedListener sizeListener;
    private PLOnBufferingUpdateListener bufferingListener;
    private PLOnCompletionListener completionListener;
    private PLOnErrorListener errorListener;
    private PLOnAudioFrameListener audioFrameListener;
    private IMediaController controller;
    private View bufferingIndicator, coverView;
    private String path;
    private boolean looping, opened, playing, rendered;
    private int aspectRatio, videoWidth, videoHeight;
    private long duration, position, startedAt;
    private float speed = 1f;
    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            position = duration;
            if (looping) {
                position = 0;
                startedAt = SystemClock.uptimeMillis();
                info(PLOnInfoListener.MEDIA_INFO_LOOP_DONE, 0);
                schedule();
            } else {
                playing = false;
                if (completionListener != null) {
                    completionListener.onCompletion();
                }
            }
        }
    };

    public PLVideoTextureView(Context context) {
        super(context);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAVOptions(AVOptions options) {
        this.options = options;
    }

    public void setOnInfoListener(PLOnInfoListener l) {
        infoListener = l;
    }

    public void setOnVideoSizeChangedListener(PLOnVideoSizeChangedListener l) {
        sizeListener = l;
    }

    public void setOnBufferingUpdateListener(PLOnBufferingUpdateListener l) {
        bufferingListener = l;
    }

    public void setOnCompletionListener(PLOnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(PLOnErrorListener l) {
        errorListener = l;
    }

    /** Kept for the caller; this stand-in decodes no audio, so it delivers no frames. */
    public void setOnAudioFrameListener(PLOnAudioFrameListener l) {
        audioFrameListener = l;
    }

    /** Shown from setVideoPath until the source is opened. */
    public void setBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    /** Hidden once the first frame is rendered. */
    public void setCoverView(View view) {
        coverView = view;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setDisplayAspectRatio(int ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    public void setMediaController(IMediaController controller) {
        this.controller = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            controller.setAnchorView(this);
        }
    }

    public void setVideoPath(String path) {
        stopPlayback();
        this.path = path;
        showView(bufferingIndicator, true);
    }

    public HashMap<String, String> getMetadata() {
        HashMap<String, String> map = new HashMap<>();
        map.put("duration", String.valueOf(duration));
        map.put("width", String.valueOf(videoWidth));
        map.put("height", String.valueOf(videoHeight));
        return map;
    }

    public String getResponseInfo() {
        return path + " opened=" + opened + " duration=" + duration + " size=" + videoWidth + "x" + videoHeight;
    }

    /** Local paths must exist; a source whose metadata can't be read fails, except an rtmp stream (live, no length). */
    private boolean open() {
        File file = path.startsWith("file://") ? new File(Uri.parse(path).getPath()) : path.startsWith("/") ? new File(path) : null;
        if (file != null && !file.isFile()) {
            return fail(PLOnErrorListener.ERROR_CODE_OPEN_FAILED);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file != null) {
                retriever.setDataSource(file.getPath());
            } else {
                retriever.setDataSource(path, new HashMap<String, String>());
            }
            duration = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            videoWidth = (int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = (int) number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (RuntimeException e) {
            if (!path.startsWith("rtmp")) {
                return fail(file != null ? PLOnErrorListener.ERROR_CODE_OPEN_FAILED : PLOnErrorListener.ERROR_CODE_IO_ERROR);
            }
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        opened = true;
        showView(bufferingIndicator, false);
        info(PLOnInfoListener.MEDIA_INFO_CONNECTED, 0);
        info(PLOnInfoListener.MEDIA_INFO_METADATA, 0);
        // Buffering is reported as 100 at once, for local files only; streams get no buffering
        // updates here.
        if (file != null && bufferingListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bufferingListener.onBufferingUpdate(100);
                }
            });
        }
        if (videoWidth > 0 && videoHeight > 0) {
            requestLayout();
            if (sizeListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sizeListener.onVideoSizeChanged(videoWidth, videoHeight);
                    }
                });
            }
        }
        return true;
    }

    private static long number(String text) {
        try {
            return text != null ? Long.parseLong(text.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean fail(int code) {
        playing = false;
        opened = false;
        showView(bufferingIndicator, false);
        error(code);
        return false;
    }

    private void error(final int errorCode) {
        if (errorListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    errorListener.onError(errorCode);
                }
            });
        }
    }

    private void info(final int what, final int extra) {
        if (infoListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    infoListener.onInfo(what, extra);
                }
            });
        }
    }

    private static void showView(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /** Completion is reported when the play position reaches the known duration (an unknown one never ends). */
    private void schedule() {
        handler.removeCallbacks(endRunnable);
        if (playing && duration > 0) {
            // Completion comes from a timer, not the end of a decoded stream: duration 10000,
            // position 4000 and speed 2 post endRunnable after 3000 ms of real time.
            handler.postDelayed(endRunnable, Math.max(0, (long) ((duration - getCurrentPosition()) / speed)));
        }
    }

    @Override
    public void start() {
        // Here the source is opened only on the first start after setVideoPath, so open errors and
        // the connected and metadata infos follow start, and rendering start is reported without
        // any frame being drawn.
        if (playing || path == null || (!opened && !open())) {
            return;
        }
        if (duration > 0 && position >= duration) {
            position = 0;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (!rendered) {
            rendered = true;
            showView(coverView, false);
            info(PLOnInfoListener.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        schedule();
    }

    @Override
    public void pause() {
        if (!playing) {
            return;
        }
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(endRunnable);
        info(PLOnInfoListener.MEDIA_INFO_STATE_PAUSED, 0);
    }

    public void stopPlayback() {
        handler.removeCallbacks(endRunnable);
        if (opened) {
            info(PLOnInfoListener.MEDIA_INFO_STATE_RELEASED, 0);
        }
        playing = opened = rendered = false;
        position = duration = 0;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        // The position is elapsed uptime scaled by speed, not a decoded frame time: position 1000
        // after 500 ms at speed 2 gives 2000, capped at a known duration.
        long now = position + (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /** The playback clock runs at this rate from now on (1 is normal speed). */
    public void setPlaySpeed(float speed) {
        position = getCurrentPosition();
        startedAt = SystemClock.uptimeMillis();
        this.speed = speed;
        schedule();
    }

    /** A live stream (no duration, option "live-streaming" 1) cannot seek. */
    @Override
    public void seekTo(long positionMs) {
        if (duration <= 0 && options.getInteger("live-streaming", 0) == 1) {
            error(PLOnErrorListener.ERROR_CODE_SEEK_FAILED);
            return;
        }
        position = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs);
        startedAt = SystemClock.uptimeMillis();
        schedule();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && controller != null && opened) {
            if (controller.isShowing()) {
                controller.hide();
            } else {
                controller.show();
            }
        }
        return true;
    }

    /** Fit-parent keeps the video's shape inside the view; the other ratios fill it. */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (aspectRatio == ASPECT_RATIO_FIT_PARENT && videoWidth > 0 && videoHeight > 0) {
            int w = getMeasuredWidth(), h = getMeasuredHeight();
            if ((long) w * videoHeight > (long) h * videoWidth) {
                w = h * videoWidth / videoHeight;
            } else {
                h = w * videoHeight / videoWidth;
            }
            setMeasuredDimension(w, h);
        }
    }
}
