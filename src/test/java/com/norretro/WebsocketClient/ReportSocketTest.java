/*
 * Exercises WebSocketManager's report socket against a MockWebServer running ClassroomServer and,
 * in one case, a hand-written raw socket server. Each test registers a listener that records
 * connection statuses, points the manager at a local port and calls initClientHandler. It then
 * checks the request URL, the heartbeat and reconnect messages on the manager's handler, and what
 * follows a server-side drop, a disconnect, or a peer that stops answering pings. The main looper
 * clock is moved only once waitUntilReconnectIsQueued sees the reconnect task queued; moving it
 * earlier would let the delay pass before the task exists.
 */
package com.norretro.WebsocketClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norretro.TestSupport;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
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
    /**
     * Statuses arrive from the socket thread, so the list is copy-on-write. Tests compare its
     * toString, for example "[true, false]".
     */
    private final List<Boolean> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        server.setDispatcher(classroom);
        server.start();
        // The listener is registered after freshApp, so it attaches to the newly built manager.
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
        // The manager is disconnected before the server shuts down, so it does not keep working
        // against a closed port.
        WebSocketManager.getInstance().disconnect();
        server.shutdown();
    }

    @Test
    public void theUrlCarriesTheTeachingRecordAndAPongSchedulesTheNextPing() throws Exception {
        WebSocketManager manager = WebSocketManager.getInstance();
        manager.setTeachingRecordId("rec-42");
        manager.setWebscoketIP("127.0.0.1:" + server.getPort());
        manager.initClientHandler();
        // The path carries the android_id from freshApp as nickName, plus the record id.
        // takeRequest skips the sensor table fetch that setting the address also starts.
        assertEquals("/Api/InsReport/report?nickName=a1b2c3d4e5f60718&teachingRecordId=rec-42",
                TestSupport.takeRequest(server, "/Api/InsReport/report").getPath());
        // Both message kinds must be pending on the handler at the same time, with status
        // CONNECT_SUCCESS.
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
        // The test waits for both the client's true status and the server-side socket, because
        // closing needs the server end.
        TestSupport.waitUntil(() -> statuses.contains(true) && classroom.sockets.size() == 1);
        classroom.sockets.get(0).close(1001, "going away");
        TestSupport.waitUntil(() -> statuses.contains(false));
        // Exactly one true followed by one false shows the drop is reported once.
        assertEquals("[true, false]", statuses.toString());
        waitUntilReconnectIsQueued(manager);

        // Two seconds of looper time is short of the three-second reconnect delay, so no second
        // socket may exist yet.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, classroom.sockets.size());
        // The third second reaches the delay, and the queued reconnect sends a new report request.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestSupport.takeRequest(server, "/Api/InsReport/report");
        TestSupport.waitUntil(() -> statuses.size() == 3);
        assertEquals("[true, false, true]", statuses.toString());

        // one heartbeat chain after the reconnect: a ping per 30 s beside the first one
        okhttp3.WebSocket socket = classroom.sockets.get(1);
        // The test waits for the first ping on the new socket before moving the clock, so the
        // count starts from a known point.
        TestSupport.waitUntil(() -> pings(socket) == 1);
        // 75 one-second steps, with real sleeps so each ping can travel between steps, add pings
        // at 30 s and 60 s. That gives 3 in all, and a second heartbeat chain would push the count
        // higher.
        for (int second = 0; second < 75; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        TestSupport.waitUntil(() -> pings(socket) == 3);
        assertEquals(3, pings(socket));
    }

    @Test
    public void disconnectKeepsTheClientOffline() throws Exception {
        WebSocketManager manager = WebSocketManager.getInstance();
        manager.setWebscoketIP("127.0.0.1:" + server.getPort());
        manager.initClientHandler();
        TestSupport.waitUntil(() -> statuses.contains(true));
        manager.disconnect();
        TestSupport.waitUntil(() -> statuses.contains(false));
        // Ten seconds of looper time is well past the reconnect delay, and the real sleep gives
        // any connect attempt time to reach the server. Even so, only one socket may exist.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        assertEquals(1, classroom.sockets.size());
    }

    @Test
    public void aSocketWhosePongsStopIsClosedAndReconnected() throws Exception {
        // A plain ServerSocket lets the test answer the handshake by hand and then fall silent,
        // which MockWebServer would not do since it answers pings itself. Port 0 picks a free port
        // on loopback.
        try (ServerSocket halfDead = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // accept waits at most 10 s, so a connection that never comes fails with a timeout
            // instead of hanging.
            halfDead.setSoTimeout(10000);
            WebSocketManager manager = WebSocketManager.getInstance();
            manager.setWebscoketIP("127.0.0.1:" + halfDead.getLocalPort());
            manager.initClientHandler();
            Socket first = acceptReportSocket(halfDead);
            first.setSoTimeout(5000);
            InputStream in = first.getInputStream();
            // Opcode 0x9 is a ping, the client's first heartbeat.
            assertEquals(0x9, readOpcode(in));
            // 0x8A is the FIN bit plus opcode 0xA (pong) with a zero payload length, unmasked as
            // server frames are.
            first.getOutputStream().write(new byte[]{(byte) 0x8A, 0});   // one pong, then silence
            TestSupport.waitUntil(() -> manager.handler.hasMessages(WebSocketManager.MSG_RECONNECT));
            // 45 s with no more pongs lets the missing-pong check fire. Further pings (opcode 9)
            // are skipped until a close frame (opcode 8) arrives.
            ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
            int opcode;
            do {
                opcode = readOpcode(in);
            } while (opcode == 0x9);
            assertEquals(0x8, opcode);   // the client closes the stale socket
            // Closing the TCP side lets the client finish closing and report the drop.
            first.close();
            TestSupport.waitUntil(() -> statuses.contains(false));
            waitUntilReconnectIsQueued(manager);
            // Three seconds of looper time runs the reconnect, and a second report handshake must
            // arrive.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertNotNull(acceptReportSocket(halfDead));
        }
    }

    /** The socket thread queues the reconnect after it reports the drop; the clock may move only then. */
    private static void waitUntilReconnectIsQueued(WebSocketManager manager) throws InterruptedException {
        // The task is read from the private field because hasCallbacks matches only that exact
        // Runnable object.
        Runnable reconnectTask = ReflectionHelpers.getField(manager, "mReconnectTask");
        TestSupport.waitUntil(() -> manager.mHandler.hasCallbacks(reconnectTask));
    }

    /** Accepts until the report socket's handshake comes (the sensor table fetch is dropped), and answers it. */
    private static Socket acceptReportSocket(ServerSocket server) throws Exception {
        while (true) {
            // Connections that are not report requests, such as the sensor table fetch, have their
            // headers read up to the blank line and are then closed.
            Socket socket = server.accept();
            // ISO-8859-1 maps each byte to one char, so the header bytes read back unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            boolean report = reader.readLine().contains("/Api/InsReport/report");
            String key = null;
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                    // 18 is the length of "sec-websocket-key:". Header names are compared in lower
                    // case because their case may vary.
                    key = line.substring(18).trim();
                }
            }
            if (!report) {
                socket.close();
                continue;
            }
            // The accept value is the Base64 of SHA-1 over the client's key joined with the fixed
            // GUID that the WebSocket handshake defines. The client checks this value before it
            // opens.
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("ISO-8859-1"));
            socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(digest)
                    + "\r\n\r\n").getBytes("ISO-8859-1"));
            return socket;
        }
    }

    /** Reads one masked client frame with a short payload; returns its opcode. */
    private static int readOpcode(InputStream in) throws Exception {
        int first = in.read();
        // The low 7 bits of the second byte are the payload length, with the mask bit dropped.
        // Only lengths up to 125 are read this way.
        int length = in.read() & 0x7f;
        // This skips the 4-byte masking key and the payload, leaving the stream at the next frame.
        for (int i = 0; i < 4 + length; i++) {
            in.read();
        }
        // The opcode is the low nibble of the first byte; for example, 0x89 gives 9.
        return first & 0x0f;
    }

    private static int pings(okhttp3.WebSocket socket) {
        // receivedPingCount is called by reflection on the server-side socket and counts the pings
        // the client sent.
        return ReflectionHelpers.callInstanceMethod(socket, "receivedPingCount");
    }
}
