package com.norretro.skylabpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norretro.TestSupport;
import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.manager.SensorManager;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * DataS is itself a JSON string, hence the double escaping. The test expects the whole text
     * back unchanged in the log and in the scan screen's extra.
     */
    private static final String SENSOR_LIST = "[{\"name\":\"温度传感器\",\"DataS\":\"{\\\"enname\\\":\\\"t\\\"}\",\"DataSId\":\"0X0008\"}]";
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        server.setDispatcher(new TestSupport.ClassroomServer(SENSOR_LIST));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // The WebSocketManager singleton outlives each test. Disconnecting keeps one test's
        // connection from reaching the next.
        WebSocketManager.getInstance().disconnect();
        server.shutdown();
    }

    private String log(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.log)).getText().toString();
    }

    @Test
    public void connectShowsTheServersMessagesAndOpensTheSensorScreen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.server_address)).setText("127.0.0.1:" + server.getPort());
        activity.findViewById(R.id.connect).performClick();
        // The report request is taken before the log is awaited. The exact path and query are
        // checked, nickName included.
        assertEquals("/Api/InsReport/report?nickName=a1b2c3d4e5f60718", TestSupport.takeRequest(server, "/Api/InsReport/report").getPath());
        // Messages arrive asynchronously, so the log is polled until the list appears rather than
        // read once.
        TestSupport.waitUntil(() -> log(activity).contains(SENSOR_LIST));
        assertTrue(log(activity).contains("服务器已连接"));
        assertTrue(log(activity).contains("消息: " + SENSOR_LIST));

        activity.findViewById(R.id.sensors).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(BleScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(SENSOR_LIST, scan.getStringExtra("sensorlist"));
        // Opening the sensor screen marks it occupied in the SensorManager singleton.
        assertTrue(SensorManager.getInstance().getScreenOccupy());

        // Channel 0 data goes straight to the listener registered under key 0, with no sensor
        // involved.
        SensorManager.getInstance().getListenerMap().get(0)
                .OnSensorReceiveData(new JSONObject("{\"channel\":0,\"data\":{\"comvalue\":2534}}"));
        TestSupport.waitUntil(() -> log(activity).contains("2534"));
        assertTrue(log(activity).contains("数据: {\"channel\":0,\"data\":{\"comvalue\":2534}}"));

        activity.findViewById(R.id.photo).performClick();
        // The result is delivered with request code 1027 and carries the picture url back to the
        // activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 1027,
                new Intent().putExtra("url", "http://server/pic/1.jpg"));
        TestSupport.waitUntil(() -> log(activity).contains("url: http://server/pic/1.jpg"));
        assertTrue(log(activity).contains("url: http://server/pic/1.jpg"));
        controller.destroy();
        // Destroying the activity must remove its listeners from the singleton, or later tests
        // would find stale ones.
        assertTrue(SensorManager.getInstance().getListenerMap().isEmpty());
    }

    @Test
    public void theCameraAndMicrophoneAreAskedForOnOpening() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both permissions go in a single request, in this order.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void theSavedAddressIsReusedOnTheNextLaunch() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.server_address)).setText("127.0.0.1:" + server.getPort());
        first.findViewById(R.id.connect).performClick();
        TestSupport.takeRequest(server, "/Api/InsReport/report");

        WebSocketManager.getInstance().disconnect();
        TestSupport.freshApp();   // a new process reads files/generalInfo.json again
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The address typed on the first launch is restored.
        assertEquals("127.0.0.1:" + server.getPort(),
                ((EditText) next.findViewById(R.id.server_address)).getText().toString());
        // The new activity reports again without a connect click.
        assertEquals("/Api/InsReport/report?nickName=a1b2c3d4e5f60718", TestSupport.takeRequest(server, "/Api/InsReport/report").getPath());
        TestSupport.waitUntil(() -> log(next).contains("服务器已连接"));
        assertTrue(log(next).contains("服务器已连接"));
    }
}
