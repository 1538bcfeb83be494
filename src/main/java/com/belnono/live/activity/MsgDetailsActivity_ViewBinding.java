/*
 * Wires MsgDetailsActivity's views and click handlers for ButterKnife. The constructor looks up
 * each required view in source, assigns the six annotated fields directly on the activity, and
 * routes six buttons to onViewClicked, which branches on the clicked view's id. Each clickable
 * view is kept in a field so that unbind can later remove its listener. unbind nulls the activity
 * fields and throws on a second call.
 */
package com.belnono.live.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belnono.live.R;

public class MsgDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks this binding as already released.
   */
  private MsgDetailsActivity target;

  private View viewMsgDown;

  private View viewMsgXiangce;

  private View viewMsgPaizhao;

  private View viewMsgYuyin;

  private View viewMsgBiaoqing;

  private View viewBtnSend;

  /**
   * findRequiredView throws when an id is missing from source, so a layout lacking any of these
   * ids fails at bind time. The description string names the field or method in that error.
   */
  @UiThread
  public MsgDetailsActivity_ViewBinding(final MsgDetailsActivity target, View source) {
    this.target = target;

    View view;
    target.etSend = Utils.findRequiredViewAsType(source, R.id.et_send, "field 'etSend'", EditText.class);
    target.jgDetailsRecy = Utils.findRequiredViewAsType(source, R.id.jg_details_recy, "field 'jgDetailsRecy'", RecyclerView.class);
    target.msgUsername = Utils.findRequiredViewAsType(source, R.id.msg_username, "field 'msgUsername'", TextView.class);
    target.rlSend = Utils.findRequiredViewAsType(source, R.id.rl_send, "field 'rlSend'", RelativeLayout.class);
    target.llSend = Utils.findRequiredViewAsType(source, R.id.ll_send, "field 'llSend'", LinearLayout.class);
    target.yuyinLl = Utils.findRequiredViewAsType(source, R.id.yuyin_ll, "field 'yuyinLl'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.msg_down, "method 'onViewClicked'");
    viewMsgDown = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap on a button such
    // as btn_send reaches onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.msg_xiangce, "method 'onViewClicked'");
    viewMsgXiangce = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.msg_paizhao, "method 'onViewClicked'");
    viewMsgPaizhao = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.msg_yuyin, "method 'onViewClicked'");
    viewMsgYuyin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.msg_biaoqing, "method 'onViewClicked'");
    viewMsgBiaoqing = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send, "method 'onViewClicked'");
    viewBtnSend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  /**
   * A binding can be released only once: the second call finds target null and throws. Removing
   * the listeners stops these views from keeping a reference to the activity through them.
   */
  @Override
  @CallSuper
  public void unbind() {
    MsgDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etSend = null;
    target.jgDetailsRecy = null;
    target.msgUsername = null;
    target.rlSend = null;
    target.llSend = null;
    target.yuyinLl = null;

    viewMsgDown.setOnClickListener(null);
    viewMsgDown = null;
    viewMsgXiangce.setOnClickListener(null);
    viewMsgXiangce = null;
    viewMsgPaizhao.setOnClickListener(null);
    viewMsgPaizhao = null;
    viewMsgYuyin.setOnClickListener(null);
    viewMsgYuyin = null;
    viewMsgBiaoqing.setOnClickListener(null);
    viewMsgBiaoqing = null;
    viewBtnSend.setOnClickListener(null);
    viewBtnSend = null;
  }
}
