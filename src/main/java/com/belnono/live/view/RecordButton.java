/*
 * Draws a translucent outer disc with a red inner disc that shrinks from 75% to 50% of the radius
 * while pressed. Touches become start and stop callbacks: pressing down starts, and lifting or
 * cancelling stops.
 */
package com.belnono.live.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round record button: recording runs while it is held down (press starts, release stops).
 */
public class RecordButton extends View {

    public interface OnRecordListener {
        void onRecordStart();

        void onRecordStop();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRecordListener listener;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side, so the circle fits a non-square view.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        paint.setColor(0x99FFFFFF);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.RED);
        canvas.drawCircle(cx, cy, r * (isPressed() ? 0.5f : 0.75f), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button consumes no touches, so no callbacks fire.
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            setPressed(true);
            if (listener != null) listener.onRecordStart();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
            if (listener != null) listener.onRecordStop();
        }
        // Returning true for the down event is what lets the view receive the later up or cancel.
        return true;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws when the pressed state changes so the inner disc resizes.
        invalidate();
    }
}
