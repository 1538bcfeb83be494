package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    // Safe from any thread: the JS bridge calls it off the main thread
    public static void showToast(final Context context, final String text) {
        Runnable show = () -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
