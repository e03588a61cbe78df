package com.norretro.WebsocketClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norretro.TestSupport;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportSocketTest {
    private final MockWebServer server = new MockWebServer();
    private final TestSupport.ClassroomServer classroom = new TestSupport.ClassroomServer(null);
    private final List<Boolean> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        server.setDispatcher(classroom);
        server.start();
        WebSocketManager.getInstance().registerWebSocketDataListenr(new WebSocketDataListenr() {
            @Override
            public void OnMessageReceive(String text) {
            }

            @Override
            public void OnWebsocketStatus(boolean status) {
                statuses.add(status);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        WebSocketManager.getInstance().disconnect();
        server.shutdown();
    }

    @Test
    public void theUrlCarriesTheTeachingRecordAndAPongSchedulesTheNextPing() throws Exception {
        WebSocketManager manager = WebSocketManager.getInstance();
        manager.setTeachingRecordId("rec-42");
        manager.setWebscoketIP("127.0.0.1:" + server.getPort());
        manager.initClientHandler();
        assertEquals("/Api/InsReport/report?nickName=a1b2c3d4e5f60718&teachingRecordId=rec-42",
                TestSupport.takeRequest(server, "/Api/InsReport/report").getPath());
        TestSupport.waitUntil(() -> manager.handler.hasMessages(WebSocketManager.MSG_HEARTBEAT));
        assertTrue(manager.handler.hasMessages(WebSocketManager.MSG_HEARTBEAT));
        assertTrue(manager.handler.hasMessages(WebSocketManager.MSG_RECONNECT));
        assertEquals(WebSocketManager.WsStatus.CONNECT_SUCCESS, manager.getStatus());
    }

    @Test
    public void aDroppedSocketIsReportedAndReconnectedAfterThreeSeconds() throws Exception {
        WebSocketManager manager = WebSocketManager.getInstance();
        manager.setWebscoketIP("127.0.0.1:" + server.getPort());
        manager.initClientHandler();
        TestSupport.takeRequest(server, "/Api/InsReport/report");
        TestSupport.waitUntil(() -> statuses.contains(true) && classroom.sockets.size() == 1);
        classroom.sockets.get(0).close(1001, "going away");
        TestSupport.waitUntil(() -> statuses.contains(false));
        assertEquals("[true, false]", statuses.toString());
        Runnable reconnectTask = ReflectionHelpers.getField(manager, "mReconnectTask");
        TestSupport.waitUntil(() -> manager.mHandler.hasCallbacks(reconnectTask));

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, classroom.sockets.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.takeRequest(server, "/Api/InsReport/report");
        TestSupport.waitUntil(() -> statuses.size() == 3);
        assertEquals("[true, false, true]", statuses.toString());

        // one heartbeat chain after the reconnect: a ping per 30 s beside the first one
        okhttp3.WebSocket socket = classroom.sockets.get(1);
        TestSupport.waitUntil(() -> pings(socket) == 1);
        for (int second = 0; second < 75; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        TestSupport.waitUntil(() -> pings(socket) == 3);
        assertEquals(3, pings(socket));
    }

    private static int pings(okhttp3.WebSocket socket) {
        return ReflectionHelpers.callInstanceMethod(socket, "receivedPingCount");
    }
}
