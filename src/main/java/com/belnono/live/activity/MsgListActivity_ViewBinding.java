/*
 * Wires MsgListActivity's RecyclerView and ImageView fields and routes the msglist_down click to
 * its no-argument onViewClicked for ButterKnife. The clickable view is stored so that unbind can
 * clear its listener. unbind nulls the fields and throws if called a second time.
 */
package com.belnono.live.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnono.live.R;

public class MsgListActivity_ViewBinding implements Unbinder {
  private MsgListActivity target;

  private View viewMsglistDown;

  /**
   * findRequiredView throws when an id is absent from source, using the description string to name
   * the field or method.
   */
  @UiThread
  public MsgListActivity_ViewBinding(final MsgListActivity target, View source) {
    this.target = target;

    View view;
    target.msglist_lv = Utils.findRequiredViewAsType(source, R.id.msglist_lv, "field 'msglist_lv'", RecyclerView.class);
    target.msglistPhone = Utils.findRequiredViewAsType(source, R.id.msglist_phone, "field 'msglistPhone'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.msglist_down, "method 'onViewClicked'");
    viewMsglistDown = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  /**
   * The null check on target makes a second unbind throw instead of clearing fields twice.
   */
  @Override
  @CallSuper
  public void unbind() {
    MsgListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msglist_lv = null;
    target.msglistPhone = null;

    viewMsglistDown.setOnClickListener(null);
    viewMsglistDown = null;
  }
}
