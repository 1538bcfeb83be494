package com.belnono.live.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belnono.live.R;

/**
 * Binds LoginActivity's page layout and web view; one instance serves a single bind and unbind
 * cycle.
 */
public class LoginActivity_ViewBinding implements Unbinder {
    private LoginActivity target;

    @UiThread
    public LoginActivity_ViewBinding(LoginActivity target, View source) {
        this.target = target;

        target.parentLayout = Utils.findRequiredViewAsType(source, R.id.parent1, "field 'parentLayout'", LinearLayout.class);
        target.loginWeb = Utils.findRequiredViewAsType(source, R.id.login_web, "field 'loginWeb'", WebView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.parentLayout = null;
        target.loginWeb = null;
    }
}
