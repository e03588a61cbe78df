package com.norretro;

import android.app.Application;
import android.provider.Settings;

import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.manager.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives each test a fresh device: an android_id, and the app's singletons made anew.
 */
public class TestSupport {

    public static Application freshApp() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ReflectionHelpers.setStaticField(WebSocketManager.class, "manager", null);
        ReflectionHelpers.setStaticField(SensorManager.class, "sensorManager", null);
        return app;
    }
}
