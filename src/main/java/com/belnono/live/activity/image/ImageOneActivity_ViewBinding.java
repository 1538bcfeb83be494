/*
 * Binds ImageOneActivity's label, grid and folder view by resource id, failing if any is missing
 * or mistyped. Clicks on the close and confirm views go to onViewClicked. unbind nulls the fields,
 * removes both listeners and throws on a second call.
 */
package com.belnono.live.activity.image;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnono.live.R;
import com.belnono.live.view.ImageFolderView;

public class ImageOneActivity_ViewBinding implements Unbinder {
    private ImageOneActivity target;

    private View imageDownView;
    private View imageOkView;

    @UiThread
    public ImageOneActivity_ViewBinding(ImageOneActivity target, View source) {
        this.target = target;

        target.mTvPreview = Utils.findRequiredViewAsType(source, R.id.image_uantity, "field 'mTvPreview'", TextView.class);
        target.mRvImage = Utils.findRequiredViewAsType(source, R.id.image_recy, "field 'mRvImage'", RecyclerView.class);
        target.mImageFolderView = Utils.findRequiredViewAsType(source, R.id.image_folder_view, "field 'mImageFolderView'", ImageFolderView.class);
        View view;
        // Neither clickable view is stored in an activity field; both are held here only so unbind
        // can detach their listeners.
        view = Utils.findRequiredView(source, R.id.image_down, "method 'onViewClicked'");
        imageDownView = view;
        // Each listener forwards to onViewClicked, which tells the two views apart by id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.image_ok, "method 'onViewClicked'");
        imageOkView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ImageOneActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvPreview = null;
        target.mRvImage = null;
        target.mImageFolderView = null;

        // Removing the listeners keeps these views from reaching the activity after unbinding.
        imageDownView.setOnClickListener(null);
        imageDownView = null;
        imageOkView.setOnClickListener(null);
        imageOkView = null;
    }
}
