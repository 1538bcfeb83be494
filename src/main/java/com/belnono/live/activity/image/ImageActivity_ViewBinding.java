/*
 * Binds ImageActivity's label, close button, grid and folder view by resource id, failing on any
 * missing or mistyped view. It routes clicks on the close and confirm views to onViewClicked.
 * unbind clears the fields, detaches both listeners and throws if called twice.
 */
package com.belnono.live.activity.image;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnono.live.R;
import com.belnono.live.view.ImageFolderView;

public class ImageActivity_ViewBinding implements Unbinder {
    private ImageActivity target;

    private View imageDownView;
    private View imageOkView;

    @UiThread
    public ImageActivity_ViewBinding(ImageActivity target, View source) {
        this.target = target;

        target.mTvPreview = Utils.findRequiredViewAsType(source, R.id.image_uantity, "field 'mTvPreview'", TextView.class);
        View view;
        // The close view is looked up once, then used both as the imageDown field and as a click
        // source.
        view = Utils.findRequiredView(source, R.id.image_down, "field 'imageDown' and method 'onViewClicked'");
        target.imageDown = Utils.castView(view, R.id.image_down, "field 'imageDown'", ImageView.class);
        imageDownView = view;
        // The debouncing listener forwards the click to onViewClicked, which branches on the view
        // id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        target.mRvImage = Utils.findRequiredViewAsType(source, R.id.image_recy, "field 'mRvImage'", RecyclerView.class);
        target.mImageFolderView = Utils.findRequiredViewAsType(source, R.id.image_folder_view, "field 'mImageFolderView'", ImageFolderView.class);
        // The confirm view has no field; it is kept only so unbind can remove its listener.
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
        ImageActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvPreview = null;
        target.imageDown = null;
        target.mRvImage = null;
        target.mImageFolderView = null;

        // Detaching the listeners stops these views from calling back into the released activity.
        imageDownView.setOnClickListener(null);
        imageDownView = null;
        imageOkView.setOnClickListener(null);
        imageOkView = null;
    }
}
