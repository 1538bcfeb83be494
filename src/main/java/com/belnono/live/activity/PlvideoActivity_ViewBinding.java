/*
 * Binds PlvideoActivity's WebView and LinearLayout fields from a source view by resource id.
 * Binding fails if either view is missing or has the wrong type. unbind clears both fields and
 * drops the held activity.
 */
package com.belnono.live.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belnono.live.R;

public class PlvideoActivity_ViewBinding implements Unbinder {
    private PlvideoActivity target;

    @UiThread
    public PlvideoActivity_ViewBinding(PlvideoActivity target, View source) {
        this.target = target;

        target.plvideoWeb = Utils.findRequiredViewAsType(source, R.id.plvideo_web, "field 'plvideoWeb'", WebView.class);
        target.parentLayout = Utils.findRequiredViewAsType(source, R.id.pl_void, "field 'parentLayout'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PlvideoActivity target = this.target;
        // A second unbind finds target already null and throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.plvideoWeb = null;
        target.parentLayout = null;
    }
}
