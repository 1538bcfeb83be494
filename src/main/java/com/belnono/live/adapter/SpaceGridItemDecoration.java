package com.belnono.live.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds the same spacing on every side of each item. With spacing 10, neighbours end up 20 apart
 * and the outer edges get 10.
 */
public class SpaceGridItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpaceGridItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        //四周设置相同间隔
        outRect.left = spacing;
        outRect.top = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;
    }
}
