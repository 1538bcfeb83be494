package app.collect;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

// Keeps the record in the system settings, which outlive the app's own data
public class SystemSource implements InfoSource {

    private static final String KEY = "app_collect_info";
    private final ContentResolver resolver;

    public SystemSource(Context context) {
        resolver = context.getContentResolver();
    }

    @Override
    public InfoData read() {
        return InfoData.fromJson(Settings.System.getString(resolver, KEY));
    }

    @Override
    public void fill(InfoData data) {
        try {
            Settings.System.putString(resolver, KEY, data.toJson());
        } catch (RuntimeException e) {
            // writing system settings needs the WRITE_SETTINGS grant; without it the record stays elsewhere
            e.printStackTrace();
        }
    }
}
