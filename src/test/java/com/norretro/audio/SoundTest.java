/*
 * Tests the audio code under Robolectric. This covers the tone screen, whose play and stop buttons
 * and amplitude and frequency bars drive AudioTrackManager. It also covers WAV asset playback
 * through playFile, microphone recording and playback through RecordThreadManager, and the
 * spectrum from FftCaculate. ShadowSpeaker replaces AudioTrack's short-sample write and keeps the
 * current track's last buffer, a total sample count and the last sample in static fields, while
 * the speaker listener counts byte writes and keeps their format. listen turns one buffer into a
 * peak and a count of sign changes, from which the tests read amplitude and frequency. tearDown
 * stops the playback thread and the recording, so neither carries into the next test.
 */
package com.norretro.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.widget.SeekBar;

import com.norretro.TestSupport;
import com.norretro.skylabpro.AudioActivity;
import com.norretro.skylabpro.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * These fields are volatile because the listener runs on the playback thread while the test
     * reads them.
     */
    private volatile AudioFormat lastFormat;
    private volatile int bytesWritten;
    /**
     * Byte writes reach this listener; the 8-bit WAV case checks the byte total and the channel
     * count of the last format.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        lastFormat = format;
        bytesWritten += data.length;
    };

    /** The speaker: keeps what the current track is given as 16-bit samples; counts all it was given. */
    @Implements(AudioTrack.class)
    public static class ShadowSpeaker extends ShadowAudioTrack {
        static volatile short[] lastTone;
        static volatile int samplesHeard;
        static volatile short lastSample;
        @RealObject
        AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Only buffers for the manager's current track are kept, so writes from a track being
            // torn down do not replace lastTone.
            if (track == AudioTrackManager.getManager().audioTrack) {
                // The written range is copied because the caller may reuse its array.
                lastTone = Arrays.copyOfRange(data, offset, offset + size);
            }
            samplesHeard += size;
            // An empty write leaves lastSample as it was.
            lastSample = size > 0 ? data[offset + size - 1] : lastSample;
            return size;
        }
    }

    @Before
    public void setUp() {
        TestSupport.freshApp();
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        AudioTrackManager.getManager().destroyThread();
        RecordThreadManager.getManager().stopRecord();
    }

    /** Waits for one second of the current tone; returns {peak, sign changes}. */
    private int[] listen() throws InterruptedException {
        // lastTone is cleared first, so the loop waits for a buffer written after the latest
        // change, for up to 250 × 20 ms = 5 s. If none comes, samples is null and the loop below
        // throws.
        ShadowSpeaker.lastTone = null;
        for (int i = 0; i < 250 && ShadowSpeaker.lastTone == null; i++) {
            Thread.sleep(20);
        }
        short[] samples = ShadowSpeaker.lastTone;
        int peak = 0;
        int changes = 0;
        for (int i = 0; i < samples.length; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
            // A sign change is a step between non-negative and negative. A sine crosses twice per
            // period, so the count is about 2 × buffer length / period.
            if (i > 0 && (samples[i] >= 0) != (samples[i - 1] >= 0)) {
                changes++;
            }
        }
        return new int[]{peak, changes};
    }

    @Test
    @Config(shadows = ShadowSpeaker.class)
    public void toneScreenPlaysRestartsWithTheBarsAndStops() throws Exception {
        ActivityController<AudioActivity> controller = Robolectric.buildActivity(AudioActivity.class).setup();
        AudioActivity activity = controller.get();
        activity.findViewById(R.id.play).performClick();
        int[] tone = listen();
        // 6553 is 0.2 × 32767, rounded down.
        assertEquals(6553, tone[0], 40);              // 0.2 of full scale
        // The 44100 in the expectation implies a 44100-sample buffer. A 73-sample period then
        // gives 2 × 44100 / 73 = 1208 crossings, and the tolerance of 4 absorbs the rounding of
        // the period.
        assertEquals(2 * 44100 / 73, tone[1], 4);    // 600 Hz: a period of 44100/600 = 73 samples

        ((SeekBar) activity.findViewById(R.id.amplitude)).setProgress(50);
        // With the amplitude bar at 50, the expected peak 16383 is half of 32767.
        assertEquals(16383, listen()[0], 40);
        ((SeekBar) activity.findViewById(R.id.frequency)).setProgress(10);
        // With the frequency bar at 10, the tone is 1000 Hz. Its period of 44.1 samples, taken as
        // 44, gives 2004 crossings.
        assertEquals(2 * 44100 / 44, listen()[1], 4);   // 1000 Hz
        ((SeekBar) activity.findViewById(R.id.frequency)).setProgress(0);
        // 100 Hz has a 441-sample period, so the count is 200 crossings.
        assertEquals(2 * 44100 / 441, listen()[1], 4);   // the bar's left end: 100 Hz

        // The track is kept so its state can be checked after the manager drops it.
        AudioTrack track = AudioTrackManager.getManager().audioTrack;
        activity.findViewById(R.id.stop).performClick();
        assertNull(AudioTrackManager.getManager().audioTrack);
        // Stop both clears the manager's field and releases the track, which leaves it
        // uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());

        activity.findViewById(R.id.play).performClick();   // leaving the screen while it plays ends the tone
        track = AudioTrackManager.getManager().audioTrack;
        // Pausing, stopping and destroying the activity must end a playing tone the same way the
        // stop button does.
        controller.pause().stop().destroy();
        assertNull(AudioTrackManager.getManager().audioTrack);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    /** What playFile hands its listener. */
    private static class Chunks implements RemoteListener {
        /**
         * Each chunk is cloned in case the sender reuses its buffer. Rates and counts are stored
         * by chunk index.
         */
        final List<Object> chunks = new ArrayList<>();
        final List<Integer> rates = new ArrayList<>();
        final List<Integer> counts = new ArrayList<>();
        /**
         * endRecord releases this latch, so play can wait for the end of the file.
         */
        final CountDownLatch end = new CountDownLatch(1);

        @Override
        public void recordOfByte(short[] data, int sampleRate, int count) {
            chunks.add(data.clone());
            rates.add(sampleRate);
            counts.add(count);
        }

        @Override
        public void recordOfByte(byte[] data, int sampleRate, int count) {
            chunks.add(data.clone());
            rates.add(sampleRate);
            counts.add(count);
        }

        @Override
        public void endRecord() {
            end.countDown();
        }
    }

    private Chunks play(String asset) throws InterruptedException {
        Chunks chunks = new Chunks();
        AudioTrackManager.getManager().playFile(asset, chunks);
        // The test waits up to 10 s for endRecord, and a missing end fails the assert.
        assertTrue(chunks.end.await(10, TimeUnit.SECONDS));
        return chunks;
    }

    @Test
    @Config(shadows = ShadowSpeaker.class)
    public void wavAssetsPlayChunkByChunk() throws Exception {
        // The count is static and survives between tests, so it is reset here.
        ShadowSpeaker.samplesHeard = 0;
        Chunks mono = play("wav/pcm16_mono.wav");
        // 9000 mono samples in chunks of 8192 give 8192 and then 808.
        assertEquals("[8192, 808]", mono.counts.toString());
        assertEquals(9000, ShadowSpeaker.samplesHeard);   // each sample once, nothing after them
        // The asset's sample i is (3i) mod 30000, so the last one, i = 8999, is 26997. Matching it
        // shows the final write ends on that sample.
        assertEquals((8999 * 3) % 30000, ShadowSpeaker.lastSample);
        assertEquals(44100, (int) mono.rates.get(0));
        short[] second = (short[]) mono.chunks.get(1);
        // The second chunk starts at sample 8192, which is 24576.
        assertEquals(8192 * 3, second[0]);
        // Index 807 of the second chunk is sample 8999, the file's last.
        assertEquals((8999 * 3) % 30000, second[9000 - 8192 - 1]);

        Chunks stereo = play("wav/pcm16_stereo.wav");
        assertEquals(22050, (int) stereo.rates.get(0));
        short[] first = (short[]) stereo.chunks.get(0);
        // In the first channel, sample i is 3i. So first[1] = 3 and first[8191] = 24573 show the
        // chunk holds that channel alone, not interleaved frames.
        assertEquals(3, first[1]);                        // the first channel only
        assertEquals(8191 * 3, first[8191]);

        bytesWritten = 0;
        Chunks bytes = play("wav/pcm8_stereo.wav");
        // 10000 bytes split into 8192 and 1808, and each byte is written once.
        assertEquals("[8192, 1808]", bytes.counts.toString());   // 10000 bytes in chunks of 8192
        assertEquals(10000, bytesWritten);
        assertEquals(8000, (int) bytes.rates.get(0));
        assertEquals((byte) 100, ((byte[]) bytes.chunks.get(0))[1]);
        // The 8-bit track keeps both channels, unlike the 16-bit stereo chunks above.
        assertEquals(2, lastFormat.getChannelCount());
    }

    @Test
    public void microphoneRecordingIsWrittenAndPlayedBack() throws Exception {
        // The source fills each read with a rising counter, so recorded sample k holds k. Each
        // read also sleeps 20 ms, so a 150 ms recording spans several reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private short next = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = next++;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
        final List<short[]> heard = new ArrayList<>();
        RecordThreadManager manager = RecordThreadManager.getManager();
        // The "2" returns in the file name wave2.wav and in playRecord below.
        manager.startRecord(1, "2", new Chunks() {
            @Override
            public void recordOfByte(short[] data, int sampleRate, int count) {
                heard.add(data.clone());
            }
        });
        // The recording runs for 150 ms. The extra 100 ms after stopRecord lets the worker finish
        // writing the file.
        Thread.sleep(150);
        manager.stopRecord();
        Thread.sleep(100);
        ShadowAudioRecord.clearSource();

        File wave = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wave2.wav");
        int frames = (int) (wave.length() / 8192);
        // The file must hold at least two whole 8192-byte frames and nothing beyond them.
        assertTrue(frames >= 2 && wave.length() % 8192 == 0);
        try (RandomAccessFile file = new RandomAccessFile(wave, "r")) {
            // Byte offset 10000 is sample 5000, which holds 5000. RandomAccessFile reads
            // big-endian, so the bytes are reversed to check the little-endian layout.
            file.seek(2 * 5000);
            assertEquals(5000, Short.reverseBytes(file.readShort()));   // 16-bit little-endian
        }

        Chunks played = new Chunks();
        manager.playRecord("2", played);
        assertTrue(played.end.await(10, TimeUnit.SECONDS));
        // Playback gives one chunk per 8192-byte frame in the file, plus one more.
        assertEquals(frames + 1, played.chunks.size());
        // The second chunk played back must equal the second buffer the listener heard while
        // recording.
        assertArrayEquals(heard.get(1), (short[]) played.chunks.get(1));
        assertEquals(20000, (int) played.rates.get(0));
    }

    @Test
    public void aRecordingStartedAgainEndsTheWorkerItReplaced() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // The read spins for 20 ms and ignores interrupts, so the old worker can end only
                // by leaving its loop after a read returns.
                long end = System.nanoTime() + 20_000_000;   // a read takes 20 ms, interrupted or not
                while (System.nanoTime() < end) {
                    Thread.onSpinWait();
                }
                return sizeInShorts;
            }
        });
        RecordThreadManager manager = RecordThreadManager.getManager();
        manager.startRecord(1, "3", null);
        Thread.sleep(50);
        // The first worker is taken before a second start replaces the field.
        Thread first = ReflectionHelpers.getField(manager, "recordThread");
        manager.stopRecord();
        manager.startRecord(1, "3", null);
        // After the restart, the replaced worker must end within 500 ms.
        first.join(500);
        assertTrue(!first.isAlive());
        manager.stopRecord();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void spectrumOfASinePeaksAtItsBin() {
        // Sixty-four samples of a unit sine holding exactly 5 periods put all of its energy in bin
        // 5.
        int n = 64;
        Complex[] x = new Complex[n];
        for (int i = 0; i < n; i++) {
            x[i] = new Complex((float) Math.sin(2 * Math.PI * 5 * i / n), 0);
        }
        float[] spectrum = new FftCaculate().fft(x);
        // Thirty-four values: bins 0 to 32, plus a last element that the test compares with their
        // sum.
        assertEquals(n / 2 + 2, spectrum.length);
        float sum = 0;
        int peak = 0;
        for (int i = 0; i <= n / 2; i++) {
            sum += spectrum[i];
            if (spectrum[i] > spectrum[peak]) {
                peak = i;
            }
        }
        assertEquals(5, peak);
        // The values are squared magnitudes: |X[5]| = n/2 = 32, so the expected value is 1024,
        // within 1.
        assertEquals((n / 2f) * (n / 2f), spectrum[5], 1);   // |X[5]| = N/2 for a unit sine
        // The last element must equal the sum of bins 0 to n/2, within 0.01.
        assertEquals(sum, spectrum[n / 2 + 1], 1e-2);
    }
}
