package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All app preferences live in one file. getString hands back the default object itself when the
 * key is absent, so callers may compare the result with != against that default.
 */
public class PrefUtil {

    private static final String FILE_NAME = "live_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue, Context context) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static void putStringAsync(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void removePref(String key, Context context) {
        prefs(context).edit().remove(key).commit();
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
