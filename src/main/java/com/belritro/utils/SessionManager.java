package com.belritro.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The splash screen's saved session: whether it reads its start extras, and whether it waits.
 */
public class SessionManager {
    private static final String KEY_SKIP_SETUP = "skip_setup";
    private static final String KEY_LAUNCHED = "launched";
    private SharedPreferences preferences;

    public SessionManager(Context context) {
        // The preferences file shares its name with AppSettings.dbName.
        preferences = context.getSharedPreferences(AppSettings.dbName, Context.MODE_PRIVATE);
    }

    public boolean shouldSkipSetup() {
        return preferences.getBoolean(KEY_SKIP_SETUP, false);
    }

    /**
     * Only the first launch shows the splash for its full time; later launches go on at once.
     */
    public boolean shouldSkipDelay() {
        // The flag is read before it is written, so the first call ever returns false and every
        // later call returns true. apply updates the in-memory value at once.
        boolean launched = preferences.getBoolean(KEY_LAUNCHED, false);
        preferences.edit().putBoolean(KEY_LAUNCHED, true).apply();
        return launched;
    }
}
