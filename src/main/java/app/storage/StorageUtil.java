/*
 * Static helpers for file and package data. A cache file goes in the public Downloads directory
 * when external storage is mounted, and otherwise in the app's cache directory. The version code
 * is read from PackageManager, with 0 on a null context or any failure.
 */
package app.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;

public class StorageUtil {

    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        } else {
            try {
                // Flag 0 asks for no optional package details, and any lookup error makes this
                // return null.
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static File getCacheFile(Context context, String fileName) {
        boolean mounted = isExternalStorageMounted();
        File dir = null;
        if (mounted) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        // This branch is reached whenever storage is not mounted, since dir then stays null.
        if (dir == null) {
            dir = context.getCacheDir();
        }

        if (!dir.exists()) {
            // Only the directory is created here; the file itself is never created.
            dir.mkdirs();
        }

        return new File(dir, fileName);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static int getVersionCode(Context context) {
        if (getPackageInfo(context) != null) {
            try {
                // The package info is looked up a second time here.
                return getPackageInfo(context).versionCode;
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

}
