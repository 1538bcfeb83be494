package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;

public class ScreenUtil {

    /**
     * In full-screen windows the soft keyboard does not resize the layout, so the page's fields
     * end up under it. This shrinks the web view to the visible part of the window while the
     * keyboard shows (more than a quarter of the screen hidden) and restores it when it hides.
     */
    public static void registerKeyboardListener(final View parent, final WebView webView, final Window window, final Activity activity) {
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastVisible = -1;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(frame);
                int visible = frame.bottom;
                if (visible == lastVisible) {
                    return;
                }
                lastVisible = visible;
                int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
                int[] location = new int[2];
                webView.getLocationOnScreen(location);
                ViewGroup.LayoutParams params = webView.getLayoutParams();
                int height = screenHeight - visible > screenHeight / 4
                        ? visible - location[1] : ViewGroup.LayoutParams.MATCH_PARENT;
                if (params.height != height) {
                    params.height = height;
                    webView.setLayoutParams(params);
                }
            }
        });
    }
}
