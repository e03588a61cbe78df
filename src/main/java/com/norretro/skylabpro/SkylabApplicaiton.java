package com.norretro.skylabpro;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps the application context for the helpers that have no context of their
 * own.
 */
public class SkylabApplicaiton extends Application {
    /**
     * Null until onCreate runs; FileUtil reads it, so it must be set before any video path is
     * asked for.
     */
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
