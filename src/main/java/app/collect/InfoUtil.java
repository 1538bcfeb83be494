package app.collect;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InfoUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    // A usable value holds more than blanks
    public static boolean isValid(String value) {
        return value != null && value.trim().length() > 0;
    }

    // The device's Android id
    public static String getPrimaryId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // An id derived from the device's build properties, the same for every app on the device
    public static String getSecondaryId(Context context) {
        String build = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(build.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
