// Stand-in for the picture selector's choose-mode constants.
package com.luck.picture.lib.q0;

public final class a_2 {
    private static final int TYPE_IMAGE = 1;

    private a_2() {
    }

    /** The images-only choose mode. */
    public static int c() {
        return TYPE_IMAGE;
    }
}
