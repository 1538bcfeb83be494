/*
 * Binds views from an inflated layout into the fields of a VideoActivity and sends clicks on eight
 * of them to the activity's single onViewClicked method. The constructor does all lookups at once:
 * each id must be present and of the named type, or the ButterKnife helper throws. The clickable
 * views are also kept in this binding's own fields, so unbind can detach their listeners after the
 * activity's fields have been cleared. Create the binding once and call unbind at most once; a
 * second call throws.
 */
package com.belnono.live.camera;

import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnono.live.R;
import com.belnono.live.view.CustomHorizontalProgresWithNum;
import com.belnono.live.view.RecordButton;
import com.flyco.tablayout.SegmentTabLayout;

public class VideoActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null, and that null is how a repeated unbind is
   * detected.
   */
  private VideoActivity target;
  /**
   * Private copies of the clickable views, kept so unbind can still remove listeners after
   * target's fields are nulled.
   */
  private View recordingDoneView;
  private View flipView;
  private View filterView;
  private View beautyView;
  private View uploadView;
  private View btnPlayVideoView;
  private View cameraRemoveView;
  private View ivPhotesView;

  @UiThread
  public VideoActivity_ViewBinding(VideoActivity target, View source) {
    this.target = target;

    // The quoted text is used only in the exception message when the id is missing or the view has
    // the wrong type.
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.sv_precamera, "field 'surfaceView'", SurfaceView.class);
    target.horizontalProgress = Utils.findRequiredViewAsType(source, R.id.horizontalProgress, "field 'horizontalProgress'", CustomHorizontalProgresWithNum.class);
    View view;
    // The view is fetched untyped first because it is used twice: cast into the activity field,
    // and kept here for the listener.
    view = Utils.findRequiredView(source, R.id.recording_done, "field 'recordingDone' and method 'onViewClicked'");
    target.recordingDone = Utils.castView(view, R.id.recording_done, "field 'recordingDone'", ImageView.class);
    recordingDoneView = view;
    // ButterKnife's debouncing listener ignores further clicks until its re-enable post has run on
    // the main thread, so a quick double tap runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All eight listeners call the same method, so the activity has to tell them apart by the
        // id of v.
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.flip, "field 'flip' and method 'onViewClicked'");
    target.flip = Utils.castView(view, R.id.flip, "field 'flip'", ImageView.class);
    flipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.filter, "field 'filter' and method 'onViewClicked'");
    target.filter = Utils.castView(view, R.id.filter, "field 'filter'", ImageView.class);
    filterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.beauty, "field 'beauty' and method 'onViewClicked'");
    target.beauty = Utils.castView(view, R.id.beauty, "field 'beauty'", ImageView.class);
    beautyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.upload, "field 'upload' and method 'onViewClicked'");
    target.upload = Utils.castView(view, R.id.upload, "field 'upload'", ImageView.class);
    uploadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Plain lookups with no listener, because these views are only read or driven by the activity.
    target.tv_messagetoast = Utils.findRequiredViewAsType(source, R.id.tv_messagetoast, "field 'tv_messagetoast'", TextView.class);
    target.recordButton = Utils.findRequiredViewAsType(source, R.id.recordButton, "field 'recordButton'", RecordButton.class);
    view = Utils.findRequiredView(source, R.id.btnPlayVideo, "field 'btnPlayVideo' and method 'onViewClicked'");
    target.btnPlayVideo = Utils.castView(view, R.id.btnPlayVideo, "field 'btnPlayVideo'", Button.class);
    btnPlayVideoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.camera_remove, "field 'camera_remove' and method 'onViewClicked'");
    target.camera_remove = Utils.castView(view, R.id.camera_remove, "field 'camera_remove'", Button.class);
    cameraRemoveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_photes, "field 'ivPhotes' and method 'onViewClicked'");
    target.ivPhotes = Utils.castView(view, R.id.iv_photes, "field 'ivPhotes'", ImageView.class);
    ivPhotesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.comntab = Utils.findRequiredViewAsType(source, R.id.comntab, "field 'comntab'", SegmentTabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoActivity target = this.target;
    // Read into a local and checked first, so a second unbind fails fast instead of dereferencing
    // cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.surfaceView = null;
    target.horizontalProgress = null;
    target.recordingDone = null;
    target.flip = null;
    target.filter = null;
    target.beauty = null;
    target.upload = null;
    target.tv_messagetoast = null;
    target.recordButton = null;
    target.btnPlayVideo = null;
    target.camera_remove = null;
    target.ivPhotes = null;
    target.comntab = null;

    // Listeners are removed so the views no longer hold the anonymous listeners, which reference
    // the activity through target.
    recordingDoneView.setOnClickListener(null);
    recordingDoneView = null;
    flipView.setOnClickListener(null);
    flipView = null;
    filterView.setOnClickListener(null);
    filterView = null;
    beautyView.setOnClickListener(null);
    beautyView = null;
    uploadView.setOnClickListener(null);
    uploadView = null;
    btnPlayVideoView.setOnClickListener(null);
    btnPlayVideoView = null;
    cameraRemoveView.setOnClickListener(null);
    cameraRemoveView = null;
    ivPhotesView.setOnClickListener(null);
    ivPhotesView = null;
  }
}
