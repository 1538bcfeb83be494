/*
 * A playback control bar with play/pause, two speed buttons and a seek bar, shown in a PopupWindow
 * over a player given through setMediaPlayer. A Handler on the constructing thread drives two
 * messages. SHOW_PROGRESS moves the seek bar on a 0–1000 scale and repeats every 50 ms while the
 * player plays, the bar is shown and no drag is in progress. FADE_OUT hides the bar after a
 * timeout. Every touch, key and button press calls show, which restarts the fade countdown; hide
 * cancels the progress loop. setMediaPlayer must be called before the bar is shown or any control
 * is used, since player is dereferenced without a check. The speed buttons only notify a listener.
 */
package com.belnono.live.utills.weight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.belnono.live.R;
import com.pili.pldroid.player.IMediaController;

import java.util.Locale;

/**
 * 播放器 下方控制条
 */
public class PlaybackControlView extends FrameLayout implements IMediaController {
    /**
     * Per instance; a null anchor sets it to 0, and show() then schedules no fade-out.
     */
    private int timeoutMs = 3000;
    /**
     * Message codes handled by handler; removeMessages relies on them being distinct.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private MediaPlayerControl player;
    private Context context;
    private PopupWindow popupWindow;
    private SeekBar seekBar;
    /**
     * Set to the platform default animation in createPopup and applied on each show.
     */
    private int animationStyle;
    private View anchorView;
    /**
     * Used by show when anchorView is null; it is set only when the constructor's context is an
     * Activity.
     */
    private View fallbackAnchorView;
    /**
     * Guards show and hide, so the popup is placed or dismissed once per change and each listener
     * fires once.
     */
    private boolean shown;
    /**
     * While true, the progress loop does not reschedule, so it cannot overwrite the thumb under
     * the user's finger.
     */
    private boolean dragging;
    /**
     * True seeks during the drag, debounced by 200 ms, with music muted; false makes a single seek
     * on release.
     */
    private boolean instantSeeking = true;
    /**
     * The latest delayed seek; each drag step cancels and replaces it, so only a position held for
     * 200 ms is sought.
     */
    private Runnable pendingSeek;
    private OnShownListener shownListener;
    private OnHiddenListener hiddenListener;
    /**
     * Refreshed on each SHOW_PROGRESS; the drag arithmetic uses this cached value.
     */
    private long durationMs;
    /**
     * Always false as written; when true, the view itself would be shown and hidden instead of the
     * popup.
     */
    private boolean inlineMode = false;
    private AudioManager audioManager;
    private OnSpeedAdjustListener speedAdjustListener;
    public interface OnSpeedAdjustListener {
        void onSpeedIncrease();

        void onPlayPauseTapped();

        void onSpeedDecrease();
    }
    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so both messages run on
     * that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    durationMs = player.getDuration();
                    if (durationMs > 0) {
                        // Example: duration 200000 ms, position 50000 ms gives 1000*50000/200000 =
                        // 250; the long literal keeps the product in long arithmetic. A zero
                        // duration skips the update.
                        seekBar.setProgress((int) (1000L * player.getCurrentPosition() / durationMs));
                    }
                    // When playback is paused the loop stops here; the next show sends a fresh
                    // SHOW_PROGRESS that restarts it.
                    if (!player.isPlaying()) {
                        return;
                    }
                    if (!dragging && shown) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 50);
                    }
                    break;
            }
        }
    };
    /**
     * The listener is told before the toggle, so it sees the state before playback flips.
     */
    private OnClickListener pauseListener = new OnClickListener() {
        public void onClick(View v) {
            if (speedAdjustListener != null) {
                speedAdjustListener.onPlayPauseTapped();
            }
            togglePlayPause();
            show(timeoutMs);
        }
    };
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            dragging = true;
            // A one-hour timeout keeps the bar up during the drag, and removing SHOW_PROGRESS
            // freezes the automatic thumb updates.
            show(3600000);
            handler.removeMessages(SHOW_PROGRESS);

            if (instantSeeking) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                return;
            }

            // Maps the 0–1000 thumb back to milliseconds. Example: progress 250 at duration 200000
            // gives 50000 ms.
            long newposition = (durationMs * progress) / 1000L;
            formatTime(newposition);

            if (instantSeeking) {
                // Cancelling the previous seek before posting means a continuous drag seeks only
                // after it rests 200 ms.
                handler.removeCallbacks(pendingSeek);
                pendingSeek = new Runnable() {
                    @Override
                    public void run() {
                        player.seekTo(newposition);
                    }
                };
                handler.postDelayed(pendingSeek, 200);
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            if (!instantSeeking){
                // Without instant seeking this is the only seek, made from the thumb's final
                // position.
                player.seekTo((durationMs * bar.getProgress()) / 1000L);
            }

            show(timeoutMs);
            // show just queued an immediate refresh; removing it keeps the thumb from jumping back
            // before the seek lands, and the one-second delay gives the player time to reach the
            // new position.
            handler.removeMessages(SHOW_PROGRESS);

            // Unmuted in either mode; onStartTrackingTouch muted only when instantSeeking was
            // true.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            dragging = false;
            handler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        }
    };
    /**
     * Neither speed button changes playback here; each only forwards to the listener and restarts
     * the fade countdown.
     */
    private OnClickListener speedDecreaseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (speedAdjustListener != null) {
                speedAdjustListener.onSpeedDecrease();
            }
            show(timeoutMs);
        }
    };
    private OnClickListener speedIncreaseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (speedAdjustListener != null) {
                speedAdjustListener.onSpeedIncrease();
            }
            show(timeoutMs);
        }
    };
    /**
     * Stores the application context, which createPopup uses for the popup and its inflation, and
     * the AudioManager used for muting; it always returns true.
     */
    private boolean initAudio(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        return true;
    }

    /**
     * Example: 3725000 ms gives seconds 3725, hours 1, minutes 62 % 60 = 2, seconds 5, so
     * "01:02:05". Under an hour the result is "MM:SS". Locale.US keeps the digits ASCII.
     */
    private static String formatTime(long millis) {
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60 % 60;
        int hours = seconds / 3600;
        seconds = seconds % 60;
        minutes = minutes % 60;
        return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private void togglePlayPause() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
    }

    public PlaybackControlView(Context context) {
        super(context);
        // The popup and seekBar are created only here, so with inlineMode true seekBar stays null.
        if (!inlineMode && initAudio(context)) {
            createPopup();
        }
        // Without an anchor the bar is placed at the bottom of the screen's window.
        if (context instanceof Activity) {
            fallbackAnchorView = ((Activity) context).getWindow().getDecorView();
        }
    }

    /**
     * Non-focusable, so the window beneath keeps input focus. The button listeners go on the
     * inflated bar inside the popup, not on this FrameLayout.
     */
    private void createPopup() {
        popupWindow = new PopupWindow(context);
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setOutsideTouchable(true);
        View bar = LayoutInflater.from(context).inflate(R.layout.playback_control, null);
        bar.findViewById(R.id.play_pause).setOnClickListener(pauseListener);
        bar.findViewById(R.id.speed_decrease).setOnClickListener(speedDecreaseListener);
        bar.findViewById(R.id.speed_increase).setOnClickListener(speedIncreaseListener);
        seekBar = bar.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        popupWindow.setContentView(bar);
        animationStyle = android.R.style.Animation;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first down event toggles, so a press and release or a held key toggles once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE)) {
            togglePlayPause();
            show(timeoutMs);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (player.isPlaying()) {
                player.pause();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            hide();
            return true;
        } else {
            show(timeoutMs);
            return super.dispatchKeyEvent(event);
        }
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * A dismiss on a popup whose window is already gone throws IllegalArgumentException; it is
     * caught so shown is still cleared and the listener still fires.
     */
    public void hide() {
        if (shown) {
            try {
                handler.removeMessages(SHOW_PROGRESS);
                if (inlineMode) {
                    this.setVisibility(View.GONE);
                } else {
                    popupWindow.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                Log.d("PLMediaController", "MediaController already removed");
            }
            shown = false;

            if (hiddenListener != null) {
                hiddenListener.onHidden();
            }
        }
    }

    public boolean isShowing() {
        return shown;
    }

    /**
     * Consumes the touch so it does not reach views behind; trackball events restart the countdown
     * but return false and continue.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(timeoutMs);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        show(timeoutMs);
        return false;
    }

    /**
     * A null anchor sets timeoutMs to 0, so later show calls that use it schedule no fade. A later
     * non-null anchor does not restore 3000.
     */
    public void setAnchorView(View view) {
        anchorView = view;
        if (view == null) {
            timeoutMs = 0;
        }
        if (!inlineMode) {
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Register a callback to be invoked when the media controller
     * has been shown.
     *
     * @param l The callback to be invoked
     */
    public void setOnShownListener(OnShownListener l) {
        shownListener = l;
    }

    /**
     * Register a callback to be invoked when the media controller
     * has been hidden.
     *
     * @param l The callback to be invoked
     */
    public void setOnHiddenListener(OnHiddenListener l) {
        hiddenListener = l;
    }

    /**
     * Register a callback for the speed and play/pause controls.
     *
     * @param l The callback to be invoked
     */
    public void setOnClickSpeedAdjustListener(OnSpeedAdjustListener l) {
        speedAdjustListener = l;
    }

    @Override
    public void show() {
        show(timeoutMs);
    }

    /**
     * @param timeout The timeout in milliseconds.
     */
    public void show(int timeout) {
        // Only the first show while hidden positions the popup; later calls just refresh progress
        // and the timer.
        if (!shown) {
            // Clears hidden system bars, but only when the anchor is attached to a window.
            if (anchorView != null && anchorView.getWindowToken() != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }

            if (inlineMode) {
                this.setVisibility(View.VISIBLE);
            } else {
                int[] location = new int[2];

                if (anchorView != null) {
                    anchorView.getLocationOnScreen(location);
                    Rect anchorRect = new Rect(
                            location[0], location[1],
                            location[0] + anchorView.getWidth(), location[1] + anchorView.getHeight()
                    );
                    popupWindow.setAnimationStyle(animationStyle);
                    // Only the left edge of anchorRect is used: with Gravity.BOTTOM and y 0 the
                    // bar sits at the bottom of the anchor's window, shifted by the anchor's x.
                    popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, anchorRect.left, 0);
                } else {
                    // Here location stays {0, 0}, so the x offset is 0.
                    Rect anchorRect = new Rect(
                            location[0], location[1],
                            location[0] + fallbackAnchorView.getWidth(), location[1] + fallbackAnchorView.getHeight()
                    );
                    popupWindow.setAnimationStyle(animationStyle);
                    popupWindow.showAtLocation(fallbackAnchorView, Gravity.BOTTOM, anchorRect.left, 0);
                }
            }
            shown = true;
            if (shownListener != null) {
                shownListener.onShown();
            }
        }
        // Each call refreshes the thumb at once and restarts the 50 ms loop if playback is
        // running.
        handler.sendEmptyMessage(SHOW_PROGRESS);
        // A zero timeout leaves any pending FADE_OUT in place; otherwise the old one is replaced,
        // so each interaction restarts the countdown.
        if (timeout != 0) {
            handler.removeMessages(FADE_OUT);
            handler.sendMessageDelayed(handler.obtainMessage(FADE_OUT), timeout);
        }
    }
}
