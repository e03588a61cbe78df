package com.norretro;

import android.app.Application;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.manager.SensorManager;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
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

    /** The device creates the view's surface. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the main looper until the condition holds (what other threads post), 10 s at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
