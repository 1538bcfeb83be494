/*
 * Row holder that caches child view lookups by id, so a recycled row calls findViewById once per
 * id.
 */
package com.belnono.live.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CommonViewHolder extends RecyclerView.ViewHolder {


    private SparseArray<View> views = new SparseArray<>();


    public CommonViewHolder(View view) {
        super(view);
    }

    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);

        }
        // An unchecked cast: the caller's declared type must match the view, or a
        // ClassCastException surfaces at the call site.
        return (T) view;
    }
}
