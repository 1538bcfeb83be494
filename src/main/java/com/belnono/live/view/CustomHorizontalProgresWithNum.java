/*
 * Draws a horizontal bar in three pieces along its vertical center: a red reached segment, the
 * integer percentage after it, and a translucent unreached segment. A gap of twice the bar height
 * separates the text from each segment.
 */
package com.belnono.live.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that draws its percentage after the reached part of the bar.
 */
public class CustomHorizontalProgresWithNum extends ProgressBar {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHeight;
    private final float gap;

    public CustomHorizontalProgresWithNum(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        gap = barHeight * 2;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height fits the taller of the bar stroke and the text line, plus padding; the width
        // takes whatever the parent offers.
        int height = (int) (Math.max(barHeight, paint.descent() - paint.ascent()) + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Clamped to 1 so a zero max can't divide by zero. Integer division truncates, so 7499 of
        // 15000 shows 49%.
        int max = Math.max(getMax(), 1);
        String text = getProgress() * 100 / max + "%";
        float textWidth = paint.measureText(text);
        float left = getPaddingLeft();
        float width = getWidth() - left - getPaddingRight();
        float cy = getHeight() / 2f;
        // The text width and both gaps are subtracted first so the text never runs past the end at
        // 100%. Example: a width of 300 px, 30 px of text and 6 px gaps leave 258 px, so at half
        // progress the red line ends 129 px in.
        float reachedEnd = left + (width - textWidth - gap * 2) * getProgress() / max;
        paint.setStrokeWidth(barHeight);
        if (reachedEnd > left) {
            paint.setColor(Color.RED);
            canvas.drawLine(left, cy, reachedEnd, cy, paint);
        }
        paint.setColor(Color.WHITE);
        // Subtracting half of descent plus ascent centers the text vertically on the bar line.
        canvas.drawText(text, reachedEnd + gap, cy - (paint.descent() + paint.ascent()) / 2, paint);
        float unreachedStart = reachedEnd + gap * 2 + textWidth;
        if (unreachedStart < left + width) {
            paint.setColor(0x66FFFFFF);
            canvas.drawLine(unreachedStart, cy, left + width, cy, paint);
        }
    }
}
