// Stand-in for the picture selector's entry point.
package com.luck.picture.lib;

import android.app.Activity;

public class c0 {
    private final Activity activity;

    private c0(Activity activity) {
        this.activity = activity;
    }

    public static c0 a(Activity activity) {
        return new c0(activity);
    }

    /** Options for a choose mode (com.luck.picture.lib.q0.a_2.c(): images). */
    public b0 a(int chooseMode) {
        return new b0(activity, chooseMode);
    }
}
