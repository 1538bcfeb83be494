// Stand-in for the picture selector's result listener.
package com.luck.picture.lib.v0;

import java.util.List;

public interface f<T> {
    /** The chosen items, on the main thread. */
    void a(List<T> result);

    /** Nothing was chosen (or nothing chosen could be read). */
    void onCancel();
}
