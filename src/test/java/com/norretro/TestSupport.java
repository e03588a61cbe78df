/*
 * Shared helpers for the Robolectric tests. freshApp sets a fixed android_id and clears the static
 * instance fields of WebSocketManager and SensorManager, so a test does not inherit objects left
 * by an earlier one. waitUntil alternates real sleeps with main-looper idling, so work that
 * background threads post to the main thread gets run. takeRequest filters a MockWebServer's
 * request stream by path. ClassroomServer answers photo uploads, upgrades report requests to
 * WebSockets it records, and gives 404 for anything else.
 */
package com.norretro;

import android.app.Application;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.manager.SensorManager;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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
        // The report URL later carries this fixed id as nickName, so tests can assert the path
        // literally.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Clearing the static instance fields drops whatever an earlier test left in them.
        ReflectionHelpers.setStaticField(WebSocketManager.class, "manager", null);
        ReflectionHelpers.setStaticField(SensorManager.class, "sensorManager", null);
        return app;
    }

    /** The device creates the view's surface. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // The callbacks are copied into an array before the loop, so a callback that adds or
        // removes holder callbacks during surfaceCreated does not disturb the iteration.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the main looper until the condition holds (what other threads post), 10 s at most. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s cap. The condition is checked before each sleep, so a
        // condition that already holds returns at once. Running out returns silently, so callers
        // assert the condition afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Robolectric's main looper runs posted messages only when the test idles it, so each
            // round idles it to run what other threads queued.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The next request the server got under path, skipping others (the sensor table fetch). */
    public static RecordedRequest takeRequest(MockWebServer server, String path) throws InterruptedException {
        RecordedRequest request;
        do {
            // Each take waits up to 10 s. A null on timeout ends the loop and is returned.
            // Requests under other paths are consumed and dropped.
            request = server.takeRequest(10, TimeUnit.SECONDS);
        } while (request != null && !request.getPath().startsWith(path));
        return request;
    }

    /**
     * The classroom server: the report socket (sends greeting when it opens, if given), the photo
     * upload answering its picture's address, 404 for the rest.
     */
    public static class ClassroomServer extends Dispatcher {
        /**
         * This is a copy-on-write list because onOpen runs on the server's threads while the test
         * reads its size and elements.
         */
        public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
        private final String greeting;

        public ClassroomServer(String greeting) {
            this.greeting = greeting;
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // The order of checks matters: the upload is matched first, and every other path not
            // under the report path gets 404, so only report requests are upgraded.
            if (request.getPath().startsWith("/Api/File/UploadPicWithThumbnail")) {
                return new MockResponse().setBody("http://server/pic/1.jpg");
            }
            if (!request.getPath().startsWith("/Api/InsReport/report")) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    sockets.add(webSocket);
                    if (greeting != null) {
                        webSocket.send(greeting);
                    }
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // Echoing the close code completes the closing handshake from the server side.
                    webSocket.close(code, null);
                }
            });
        }
    }
}
