/*
 * A FrameLayout that always measures square: it passes the width spec as the height spec too, so
 * the height follows the width whatever height the parent offers.
 */
package com.belnono.live.utills.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 正方形布局
 */


public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        this(context, null);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Example: a 300 px EXACTLY width spec measures the layout as 300 by 300, and children are
     * measured against that square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //调用了一次系统的方法，保证正方形宽高不会变化
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
