/*
 * Process-wide holder of the app_prefs SharedPreferences. init must run before getInstance, which
 * returns null until then.
 */
package lib.visual.chart.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的设置, 由 Application 创建
 */
public final class AppPrefs {

    private static AppPrefs instance;

    public final SharedPreferences prefs;

    private AppPrefs(Context context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Only the application context is kept, so the holder never keeps an activity alive.
        instance = new AppPrefs(context.getApplicationContext());
    }

    public static AppPrefs getInstance() {
        return instance;
    }

    public boolean isFlagSet(String key) {
        return prefs.getBoolean(key, false);
    }
}
