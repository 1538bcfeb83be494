package app.collect;

import android.content.Context;
import android.content.SharedPreferences;

// Keeps the record in the app's own preferences
public class ConfigSource implements InfoSource {

    private static final String KEY = "info_data";
    private final SharedPreferences prefs;

    public ConfigSource(Context context) {
        prefs = context.getSharedPreferences("info_collect", Context.MODE_PRIVATE);
    }

    @Override
    public InfoData read() {
        return InfoData.fromJson(prefs.getString(KEY, null));
    }

    @Override
    public void fill(InfoData data) {
        prefs.edit().putString(KEY, data.toJson()).commit();
    }
}
