/*
 * Stores the first-launch flag in a private SharedPreferences file.
 */
package com.norretro.util;

import android.content.Context;

/**
 * Settings kept in SharedPreferences.
 */
public class SPUtils {
    private static final String FILE_NAME = "skylab_settings";
    private static final String KEY_FIRST_ENTER = "first_enter_app";

    public static boolean isFirstEnterApp(Context context) {
        // Returns true until a value has been saved, so a fresh install counts as a first launch.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_FIRST_ENTER, true);
    }

    public static void saveFirstEnterApp(Context context, boolean first) {
        // apply writes to disk in the background, but later reads see the new value at once.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_FIRST_ENTER, first).apply();
    }
}
