/*
 * Plays sound through one shared AudioTrack: either a generated sine tone repeated until stopped,
 * or a PCM WAV asset streamed on a worker thread whose frames also go to a RemoteListener. The
 * singleton holds the current track, the worker thread and playFlag, and both play methods call
 * destroyThread first, so one sound is managed at a time. Write loops run while playFlag is true,
 * and file writers hold the AudioTrack.class lock so a release cannot interleave with a write.
 */
package com.norretro.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.norretro.skylabpro.SkylabApplicaiton;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AudioTrackManager {
    public static final int AUDIO_SAMPLE_RATE = 44100;
    public static final int AUDIO_FRAME_LENGTH = 16384;
    public static final int AUDIO_AMPLITUDE = 0x7FFF;   //  音频最大振幅

    volatile AudioTrack audioTrack;
    /**
     * Cleared by destroyThread or setPlayFlag to end whichever write loop is running; each play
     * path sets it back to true after creating its track.
     */
    private volatile boolean playFlag = false;
    private Thread mPlayThread;
    private static volatile AudioTrackManager manager;

    public static AudioTrackManager getManager() {
        if (manager == null) {
            synchronized (AudioTrackManager.class) {
                if (manager == null) {
                    manager = new AudioTrackManager();
                }
            }
        }
        return manager;
    }

    /**
     * Setting false ends the write loops at their next check but leaves the track playing and
     * allocated until destroyThread.
     */
    public void setPlayFlag(boolean playFlag) {
        this.playFlag = playFlag;
    }

    public void playBee(int mFrequency, double maxVolume) {
        destroyThread();
        // One second of samples, 44100 at 44100 Hz, which the worker writes over and over.
        double[] sin = new double[AUDIO_SAMPLE_RATE];
        final short[] buffer = new short[AUDIO_SAMPLE_RATE];
        for (int i = 0; i < buffer.length; i++) {
            // The period is integer division: 1000 Hz gives 44100/1000 = 44 samples, so the tone
            // is 44100/44, about 1002 Hz. The frequency bar starts at 100 Hz, and a frequency
            // above 44100 makes the period 0.
            sin[i] = Math.sin((2 * Math.PI * i / (AUDIO_SAMPLE_RATE / mFrequency)));
            // maxVolume scales the peak from 32767; 0.5 gives a peak near 16383, and values above
            // 1.0 push the product past the short range before the cast.
            buffer[i] = (short) ((sin[i] * maxVolume) * AUDIO_AMPLITUDE);
        }
        // The buffer size argument is in bytes, so 44100 bytes hold 22050 16-bit mono samples,
        // half a second.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, AUDIO_SAMPLE_RATE, AudioTrack.MODE_STREAM);
        audioTrack.play();
        playFlag = true;
        // The worker writes only to this copy, so it never writes to a track a later call has
        // created.
        final AudioTrack track = audioTrack;
        Runnable writeRunnable = new Runnable() {
            public void run() {
                // write blocks in stream mode, which paces this loop; it ends when playFlag
                // becomes false or a new tone has replaced this track.
                while (playFlag && audioTrack == track) {
                    track.write(buffer, 0, buffer.length);
                }
            }
        };
        mPlayThread = new Thread(writeRunnable);
        mPlayThread.start();
    }


    /**
     * Clearing playFlag first lets loops end at their next check; the interrupt is also sent, but
     * this method does not wait for the thread to finish.
     */
    public void destroyThread() {
        try {
            playFlag = false;
            if (null != mPlayThread) {
                mPlayThread.interrupt();
            }
            // This is the same lock the writers in playFile hold around write, so the track
            // is not released in the middle of that write.
            synchronized (AudioTrack.class) {
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                }
                audioTrack= null;
                mPlayThread=null;
            }
        } catch (Exception e) {
            // Exceptions, such as stop on a track that failed to initialize, are printed and not
            // thrown; the finally block still clears both fields.
            e.printStackTrace();
        } finally {
            mPlayThread = null;
            audioTrack = null;
        }
    }

    /**
     * Reads the 44-byte canonical WAV header, builds a matching stream-mode track, then streams
     * the data on a new worker until the asset ends or playFlag is cleared.
     */
    @SuppressLint("WrongConstant")
    public void playFile(final String path, RemoteListener listener) {
        destroyThread();
        Runnable writeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    DataInputStream dis = new DataInputStream(new BufferedInputStream(SkylabApplicaiton.appContext.getAssets()
                            .open(path)));
                    byte[] headBuffer = new byte[44];
                    // The fields below are taken from fixed offsets in that canonical header
                    // layout.
                    dis.read(headBuffer);

                    int mBufferSize = 8192;
                    // Little-endian from bytes 24 and 25, the low half of the rate field: 44100 is
                    // 0xAC44, stored as 0x44, 0xAC, and (0xAC << 8) + 0x44 = 44100.
                    final int sampleRate = (((headBuffer[25] & 0xff) << 8) + (headBuffer[24] & 0xff)); //音频采样率;
                    final byte channel = headBuffer[22]; //声道数;
                    final byte bitSample = headBuffer[34]; //采样位数;
                    if (bitSample == 8) {
                        if (channel == 1) {
                            mBufferSize = 8192;
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, mBufferSize, AudioTrack.MODE_STREAM);
                        } else if (channel == 2) {
                            mBufferSize = 8192;
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, mBufferSize, AudioTrack.MODE_STREAM);
                        }
                        byte[] buffer = new byte[mBufferSize];
                        audioTrack.play();
                        playFlag = true;
                        while (playFlag) {
                             // 8-bit PCM needs no byte-order conversion, so raw bytes go to the
                             // track; near the end bufferReader can be less than the buffer size.
                             int  bufferReader = dis.read(buffer);
                            if (bufferReader != -1) {
                                synchronized (AudioTrack.class) {
                                    if (audioTrack != null) {
                                        audioTrack.write(buffer, 0, bufferReader);
                                    }
                                }

                                listener.recordOfByte(buffer, sampleRate, bufferReader);
                            } else {
                                // End of asset: the worker releases the track itself and reports
                                // endRecord, while a stopped loop instead falls through without
                                // endRecord.
                                synchronized (AudioTrack.class) {
                                    if (audioTrack != null) {
                                        audioTrack.stop();
                                        audioTrack.release();
                                        audioTrack = null;
                                    }
                                }
                                dis.close();
                                listener.endRecord();

                                return;
                            }
                        }
                    } else if (bitSample == 16) {
                        // 16位数据只按单声道播放，双声道时跳过第二个声道
                        if (channel == 1) {
                            mBufferSize = 8192;
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize, AudioTrack.MODE_STREAM);
                        } else if (channel == 2) {
                            mBufferSize = 8192;
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize, AudioTrack.MODE_STREAM);
                        }
                        short[] buffer = new short[mBufferSize];
                        audioTrack.play();
                        playFlag = true;
                        int len = 0;
                        while (true) {
                            if (!playFlag) {
                                dis.close();
                                return;
                            }
                            len = 0;
                            // Builds each sample from two bytes, low byte first, until the buffer
                            // is full or available reports nothing left.
                            while (dis.available() > 0 && len < buffer.length) {
                                buffer[len] = (short) (((dis.readByte()) & 0xff) + (((dis.readByte()) & 0xff) << 8));
                                len++;

                                if (channel == 2) {
                                    // In stereo each kept sample consumes 4 bytes, the second
                                    // channel's 2 bytes being read and dropped.
                                    dis.readByte();
                                    dis.readByte();
                                }
                            }
                            synchronized (AudioTrack.class) {
                                if (audioTrack != null) {
                                    audioTrack.write(buffer, 0, len);
                                }
                            }
                            listener.recordOfByte(buffer, sampleRate, len);
                            // A short frame marks the end: 20000 mono data bytes give frames of
                            // 8192 and 1808 samples and the second stops the loop; a data size
                            // that is an exact multiple ends with one empty frame.
                            if (len != buffer.length) {
                                break;
                            }
                        }
                        synchronized (AudioTrack.class) {
                            if (audioTrack != null) {
                                audioTrack.stop();
                                audioTrack.release();
                            }
                            audioTrack = null;
                        }
                        dis.close();
                        listener.endRecord();
                    }
                    // Also closes the stream when playback was stopped or the depth is not played.
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        mPlayThread = new Thread(writeRunnable);
        mPlayThread.start();
    }
}
