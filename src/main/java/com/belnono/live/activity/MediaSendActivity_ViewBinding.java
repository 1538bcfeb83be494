/*
 * Connects the activity's three view fields to views found by id under a given root, failing if
 * one is missing or of the wrong type. unbind clears them again.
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
import com.belnono.live.view.CameraPreviewFrameView;

public class MediaSendActivity_ViewBinding implements Unbinder {
  private MediaSendActivity target;

  @UiThread
  public MediaSendActivity_ViewBinding(MediaSendActivity target, View source) {
    this.target = target;

    target.mainWeb = Utils.findRequiredViewAsType(source, R.id.main_web, "field 'mainWeb'", WebView.class);
    target.parentLayout = Utils.findRequiredViewAsType(source, R.id.parent, "field 'parentLayout'", LinearLayout.class);
    target.cameraPreviewSurfaceView = Utils.findRequiredViewAsType(source, R.id.cameraPreview_surfaceView, "field 'cameraPreviewSurfaceView'", CameraPreviewFrameView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MediaSendActivity target = this.target;
    // A second unbind throws, since the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainWeb = null;
    target.parentLayout = null;
    target.cameraPreviewSurfaceView = null;
  }
}
