/*
 * Drives screen mirroring end to end. A click on the main screen's mirror button asks for capture
 * consent, and the consent result starts SocketService, which connects to local ports 60000 for
 * video and 60001 for audio. Frames queued into the service's encoder come out on the video socket
 * as a long timestamp, an int length and the bytes. The test also checks pausing through
 * setSendFlag, and that stopping releases the encoder, closes the socket and stops the projection.
 * Two shadows let this run on the host: ShadowPlaybackCapture builds a plain AudioRecord instead
 * of a playback-capture one, and ShadowEncoder notes the release.
 */
package com.norretro.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import com.norretro.TestSupport;
import com.norretro.skylabpro.MainActivity;
import com.norretro.skylabpro.R;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MirroringServiceTest.ShadowPlaybackCapture.class, MirroringServiceTest.ShadowEncoder.class})
public class MirroringServiceTest {

    /** The host has no audio policy service: playback capture records from the AudioRecord shadow's source. */
    @Implements(AudioRecord.Builder.class)
    public static class ShadowPlaybackCapture {
        @Implementation
        protected AudioRecord buildAudioPlaybackCaptureRecord() {
            // The plain record is 48 kHz, mono and 8-bit with a 4096-byte buffer, and it reads
            // from the AudioRecord shadow's source.
            return new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 48000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_8BIT, 4096);
        }
    }

    /** The encoder, as the host plays it: also notes that it was released. */
    @Implements(MediaCodec.class)
    public static class ShadowEncoder extends ShadowMediaCodec {
        static volatile boolean released;

        @Implementation
        protected void native_release() {
            // The flag is static and volatile because the service side releases the codec away
            // from the test thread. setUp resets it before each test.
            released = true;
        }
    }

    private Application app;
    private ServerSocket videoServer;
    private ServerSocket audioServer;
    private final List<String> projectionCalls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        ShadowEncoder.released = false;
        // The ports are fixed because the service connects to 60000 and 60001 on loopback.
        videoServer = new ServerSocket(60000, 1, InetAddress.getByName("127.0.0.1"));
        audioServer = new ServerSocket(60001, 1, InetAddress.getByName("127.0.0.1"));
        // An encoder with 1024-byte buffers copies each input buffer to its output unchanged, so
        // the socket must carry exactly the queued bytes.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() throws Exception {
        videoServer.close();
        audioServer.close();
        ShadowAudioRecord.clearSource();
    }

    /** The system's screen-capture consent: its answer carries a projection token. */
    private Intent consent() {
        Binder token = new Binder();
        // The proxy answers asBinder with the token. Every other call is logged by name and
        // returns true, 0 or null according to its return type.
        IInterface projection = (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return token;
                    }
                    projectionCalls.add(method.getName());
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        // attachInterface lets the token hand back the proxy in-process when asked for its local
        // interface, so no IPC is needed.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    @Test
    public void mirroringSendsEncodedFramesBehindTheirHeaders() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mirror).performClick();
        // This answers the consent activity the click started, with RESULT_OK and the token.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, consent());
        Intent start = shadowOf(app).getNextStartedService();
        // The service is built from the intent that the result started. Creating it alone must
        // already post the foreground notification.
        ServiceController<SocketService> controller = Robolectric.buildService(SocketService.class, start).create();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ico, notification.getSmallIcon().getResId());
        controller.startCommand(0, 1);

        Socket video = videoServer.accept();
        video.setSoTimeout(5000);
        MediaCodec encoder = null;
        // The test polls for up to 2 s until a worker has set the encoder field.
        for (int i = 0; i < 100 && encoder == null; i++) {
            Thread.sleep(20);
            encoder = ReflectionHelpers.getField(controller.get(), "mEncoder");
        }
        assertNotNull(encoder);
        Socket audio = audioServer.accept();   // the audio worker connects too

        // The screen's pictures reach the encoder (the host has no display to render into its surface).
        frame(encoder, new byte[]{0, 0, 0, 1, 0x67}, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        // The 1 s timestamp of this key frame is the base the later packet timestamps are measured
        // from.
        frame(encoder, new byte[]{0, 0, 0, 1, 0x65, 1, 2}, 1_000_000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        frame(encoder, new byte[]{0, 0, 0, 1, 0x41, 3}, 1_033_333, 0);
        DataInputStream in = new DataInputStream(video.getInputStream());
        // Codec-config packets carry 1<<63 in place of a timestamp and key frames carry 1<<62.
        // Other frames carry their pts relative to the key frame's, for example 1_033_333 −
        // 1_000_000 = 33_333.
        assertPacket(in, 1L << 63, new byte[]{0, 0, 0, 1, 0x67});
        assertPacket(in, 1L << 62, new byte[]{0, 0, 0, 1, 0x65, 1, 2});
        assertPacket(in, 33_333, new byte[]{0, 0, 0, 1, 0x41, 3});

        Thread worker = ReflectionHelpers.getField(controller.get(), "videoThread");
        // The test waits up to 1 s for the worker to block on the encoder's next frame.
        for (int i = 0; i < 200 && worker.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(5);   // until it waits for the encoder's next frame
        }
        // The pause lands while the worker is already waiting, so the frame it waits for is still
        // sent and the one after it is held.
        SocketService.setSendFlag(false);   // paused: the frame being waited for goes, the next one waits
        frame(encoder, new byte[]{0, 0, 0, 1, 0x41, 4}, 1_066_666, 0);
        assertPacket(in, 66_666, new byte[]{0, 0, 0, 1, 0x41, 4});
        frame(encoder, new byte[]{0, 0, 0, 1, 0x41, 5}, 1_100_000, 0);
        // A 500 ms read timeout that fires shows nothing was sent during the pause.
        video.setSoTimeout(500);
        try {
            in.readLong();
            fail("sent while paused");
        } catch (SocketTimeoutException expected) {
        }
        video.setSoTimeout(5000);
        // Resuming sends the held frame with its relative timestamp of 100_000.
        SocketService.setSendFlag(true);
        assertPacket(in, 100_000, new byte[]{0, 0, 0, 1, 0x41, 5});

        main.findViewById(R.id.mirror).performClick();   // pressed again: stop
        assertEquals(SocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // A read of -1 means destroying the service closed the video socket.
        assertEquals(-1, in.read());
        worker.join(2000);
        assertTrue(ShadowEncoder.released);
        // The proxy logs "stop", which shows the projection was stopped.
        assertTrue(projectionCalls.contains("stop"));
        audio.close();
    }

    private static void frame(MediaCodec encoder, byte[] data, long ptsUs, int flags) {
        // The shadow codec supplies a free input buffer index within 1 ms.
        int index = encoder.dequeueInputBuffer(1000);
        encoder.getInputBuffer(index).put(data);
        encoder.queueInputBuffer(index, 0, data.length, ptsUs, flags);
    }

    private static void assertPacket(DataInputStream in, long pts, byte[] payload) throws Exception {
        // A packet is an 8-byte big-endian timestamp, then a 4-byte length, then the payload.
        assertEquals(pts, in.readLong());
        assertEquals(payload.length, in.readInt());
        byte[] read = new byte[payload.length];
        in.readFully(read);
        assertArrayEquals(payload, read);
    }
}
