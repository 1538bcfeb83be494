package app.picture;

import android.content.Context;

import com.bumptech.glide.i;

import java.io.File;

public class GlideFileLoader {
    /**
     * Waits for the request's result and returns null on any exception.
     */
    public static File loadFile(Context context, String url) {
        try {
            i<File> request = com.bumptech.glide.b_2.d(context).f();
            request.a(url);
            return (File) request.F().get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
