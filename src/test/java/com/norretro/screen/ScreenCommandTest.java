/*
 * Tests for ScreenStrategy and SocketCmd. The ScreenStrategy tests check that a JSON rectangle
 * command given in the emulated screen's coordinates is scaled to the projection size, that
 * offsets are applied and clamped, and that the x and width offsets persist in offset.json. The
 * SocketCmd tests run a local ServerSocket on port 60002 and check that the client reconnects
 * after the server drops the channel, sends a client-type hello, and resends adjusted commands no
 * more than once a second. Because the socket tests read raw bytes, they compare exact JSON
 * strings, including key order.
 */
package com.norretro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norretro.TestSupport;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class ScreenCommandTest {
    /**
     * One command rectangle in the emulated 1280x800 screen's coordinates, used by every test. It
     * carries all four keys (x, y, width and height) that parameterScale needs.
     */
    private static final String CMD = "{\"x\":100,\"y\":100,\"width\":200,\"height\":100}";

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void commandsAreScaledToTheProjectionAndOffset() throws Exception {
        // The emulated 1280x800 mdpi screen maps to a 1920x1080 projection.
        ScreenStrategy strategy = new ScreenStrategy();
        assertEquals(1920, strategy.getScreenProjectionWidth());
        assertEquals(1080, strategy.getScreenProjectionHeight());
        // Each value is multiplied by the factor for its axis: x is 100*1.5=150, width is
        // 200*1.5=300, y is 100*1.35=135 and height is 100*1.35=135.
        JSONObject scaled = strategy.parameterScale(CMD);    // 1280x800 to 1920x1080: 1.5 and 1.35
        assertEquals(150, scaled.getInt("x"));
        assertEquals(135, scaled.getInt("y"));
        assertEquals(300, scaled.getInt("width"));
        assertEquals(135, scaled.getInt("height"));

        // Offsets are added to the scaled values, and negative results are clamped to 0. So x is
        // 150-200, clamped to 0; y is 135+15=150; width is 300-20=280; and height is 135-500,
        // clamped to 0.
        strategy.setxOffset(-200);
        strategy.setyOffset(15);
        strategy.setWidthOffset(-20);
        strategy.setHeightOffset(-500);
        scaled = strategy.parameterScale(CMD);
        assertEquals(0, scaled.getInt("x"));
        assertEquals(150, scaled.getInt("y"));
        assertEquals(280, scaled.getInt("width"));
        assertEquals(0, scaled.getInt("height"));
        // A command that lacks any of the rectangle keys yields null rather than a partial object.
        assertEquals(null, strategy.parameterScale("{\"x\":1}"));

        // A new strategy is built after setModel, so the C1S model is already in place when that
        // instance is created.
        ShadowBuild.setModel("C1S");
        assertEquals(200, new ScreenStrategy().parameterScale(CMD).getInt("width"));   // density only, no 1.5
    }

    @Test
    @Config(qualifiers = "w2560dp-h1600dp-mdpi")
    public void aScreen2560WideProjectsAt2560x1600() throws Exception {
        ScreenStrategy strategy = new ScreenStrategy();
        // A 2560x1600 screen projects at its own size, so the factor is 1 and x stays at 100.
        assertEquals(2560, strategy.getScreenProjectionWidth());
        assertEquals(1600, strategy.getScreenProjectionHeight());
        assertEquals(100, strategy.parameterScale(CMD).getInt("x"));
    }

    @Test
    public void xAndWidthOffsetsAreSavedAndReadBack() {
        ScreenStrategy strategy = new ScreenStrategy();
        strategy.setxOffset(30);
        strategy.setWidthOffset(-20);
        strategy.setyOffset(5);
        // A new instance reads x and width back from the saved file, but y reads 0 even though it
        // was set to 5 before saving.
        strategy.saveOffsetData();
        ScreenStrategy next = new ScreenStrategy();
        assertEquals(30, next.getxOffset());
        assertEquals(-20, next.getWidthOffset());
        assertEquals(0, next.getyOffset());

        // Clearing deletes offset.json from the files directory. After that, a new strategy starts
        // with an x offset of 0.
        next.clearOffsetData();
        assertTrue(!new File(RuntimeEnvironment.getApplication().getFilesDir(), "offset.json").exists());
        assertEquals(0, new ScreenStrategy().getxOffset());
    }

    @Test
    public void commandsReconnectAfterTheServerDropsTheChannel() throws Exception {
        // Listens on loopback port 60002 with a backlog of 1. The 5 s accept timeout makes the
        // test fail rather than hang if the client never connects.
        try (ServerSocket server = new ServerSocket(60002, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            // Starts the client connection to this server; null means there is no status listener.
            SocketCmd.getInstance().setServerIp("127.0.0.1", null);
            // Accepts the first connection and closes it at once, which drops the channel from the
            // server side.
            server.accept().close();
            for (int i = 0; i < 3; i++) {   // the writes after the drop fail until one reconnects
                SocketCmd.getInstance().sendCmd("{\"n\":" + i + "}");
                Thread.sleep(300);
            }
            // This second accept only succeeds if the client reconnected. Its first five bytes are
            // the start of one of the commands sent in the loop above.
            Socket again = server.accept();
            again.setSoTimeout(5000);
            assertEquals("{\"n\":", read(again.getInputStream(), 5));
            again.close();
        }
    }

    /**
     * Reads exactly length bytes, looping because a single read may return fewer, then decodes
     * them as UTF-8.
     */
    private static String read(InputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        int n = 0;
        while (n < length) {
            n += in.read(data, n, length - n);
        }
        return new String(data, "UTF-8");
    }

    @Test
    public void theCommandChannelIntroducesItselfAndCarriesTheAdjustments() throws Exception {
        // Collects the results the channel reports to its listener; this test expects true on
        // connect and false when the server is gone.
        LinkedBlockingQueue<Boolean> status = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(60002, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            SocketCmd.getInstance().setServerIp("127.0.0.1", status::add);
            Socket client = server.accept();
            client.setSoTimeout(5000);
            // The listener reports true within 5 s once the connection has been accepted.
            assertEquals(true, status.poll(5, TimeUnit.SECONDS));
            InputStream in = client.getInputStream();
            String hello = "{\"id\":\"clienttype\",\"data\":{\"deviceType\":\"android\"}}";
            // The first bytes on a new channel are this client-type hello.
            assertEquals(hello, read(in, hello.length()));

            ScreenStrategy strategy = new ScreenStrategy();
            // Sets the base command that later adjustments are applied to and resent with; the
            // test reads nothing from the socket for this call.
            strategy.setCmdInfo(CMD);
            Thread.sleep(1000);   // adjustments are resent at most once a second
            // One x step adds 10 to the scaled x, so 150 becomes 160. The resent command also
            // carries the WebScreenCopy id and the recover cmd.
            strategy.xOffsetAdjust(true);
            String resent = "{\"x\":160,\"y\":135,\"width\":300,\"height\":135,\"id\":\"WebScreenCopy\",\"cmd\":\"recover\"}";
            assertEquals(resent, read(in, resent.length()));
            strategy.widthAdjust(true);   // within the second: kept, not sent
            strategy.yOffsetAdjust(true);
            strategy.heightAdjust(false);
            Thread.sleep(1000);
            strategy.widthAdjust(false);
            // The changes held back during the second go out together: width is +10 then -10, so
            // it stays at 300; y is 135+10=145; and height is 135-10=125.
            String next = "{\"x\":160,\"y\":145,\"width\":300,\"height\":125,\"id\":\"WebScreenCopy\",\"cmd\":\"recover\"}";
            assertEquals(next, read(in, next.length()));
            for (int i = 0; i < 3; i++) {   // steady presses under a second apart still resend once a second
                Thread.sleep(400);
                strategy.xOffsetAdjust(true);
            }
            // The three x steps give 160+30=190, and all of them arrive in a single resend.
            String steady = "{\"x\":190,\"y\":145,\"width\":300,\"height\":125,\"id\":\"WebScreenCopy\",\"cmd\":\"recover\"}";
            assertEquals(steady, read(in, steady.length()));
            client.close();
        }
        // Once the server socket is closed, a new connect attempt reports false within 5 s.
        SocketCmd.getInstance().setServerIp("127.0.0.1", status::add);
        assertEquals(false, status.poll(5, TimeUnit.SECONDS));
    }
}
