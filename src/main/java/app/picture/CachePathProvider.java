/*
 * Gives the picture selector a local file path for an image URL by downloading it through
 * GlideFileLoader; one shared instance is created lazily under a class lock.
 */
package app.picture;

import android.content.Context;

import com.luck.picture.lib.engine.CacheResourcesEngine;

import java.io.File;

public class CachePathProvider implements CacheResourcesEngine {
    private static CachePathProvider instance = null;

    public static CachePathProvider getInstance() {
        if (instance == null) {
            synchronized(CachePathProvider.class) {
                if (instance == null) {
                    instance = new CachePathProvider();
                }
            }
        }

        return instance;
    }

    private CachePathProvider() {

    }

    @Override
    public String onCachePath(Context context, String url) {
        File file = GlideFileLoader.loadFile(context, url);
        // A failed download returns an empty string instead of null.
        return file != null ? file.getAbsolutePath() : "";
    }
}
