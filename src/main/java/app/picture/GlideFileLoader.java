/*
 * Downloads a URL through Glide as a cached file and waits for it; any exception is printed and
 * null is returned.
 */
package app.picture;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;

public class GlideFileLoader {
    public static File loadFile(Context context, String url) {
        try {
            RequestBuilder<File> request = Glide.with(context).asFile();
            request = request.load(url);
            // get() blocks the calling thread until the download finishes or fails.
            return request.submit().get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
