// Stand-in for the picture selector's cache engine contract.
package com.luck.picture.lib.r0;

import android.content.Context;

public interface a_2 {
    /** Turns a web image URL into a local file path; empty when it can't. Called off the main thread. */
    String a(Context context, String url);
}
