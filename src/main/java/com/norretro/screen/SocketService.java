/*
 * Streams the device screen as H.264 and, on Android Q and later, captured playback audio as raw
 * PCM to a server over two TCP sockets, from inside a foreground service. The static start()
 * records the server address and launches the service, and onStartCommand turns the intent's
 * projection data into a MediaProjection and starts one worker thread per stream. The video worker
 * points a virtual display at an encoder's input surface and writes each encoded buffer, preceded
 * by a 12-byte header, to the video socket. The audio worker copies AudioRecord reads straight to
 * the audio socket. Either worker calls stopSelf when it ends, and onDestroy then sets the shared
 * quit flag both loops check and closes both sockets.
 */
package com.norretro.screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.norretro.skylabpro.ALog;
import com.norretro.skylabpro.R;
import com.norretro.skylabpro.SkylabApplicaiton;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class SocketService extends Service {

    private static final int CHANNELS = 1;
    /**
     * Static so that start() can set it before the service instance exists; both workers read it
     * when they connect.
     */
    private static String serverIp = "192.168.1.157";
    /**
     * Video and audio go to separate TCP ports on the same host.
     */
    private Integer videoPort = 60000;
    private Integer audioPort = 60001;
    private long startTime = 0;
    /**
     * The shared stop signal between the main thread and the two workers: set only in onDestroy,
     * and tested by each worker loop before every pass.
     */
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    /**
     * Reused for every dequeueOutputBuffer call; only the video worker touches it.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private static final String TAG = "ScreenRecorder";
    private static final String ACTION_RECORD = "com.rom1v.sndcpy.RECORD";
    private static final String ACTION_STOP = "com.rom1v.sndcpy.STOP";
    private static final String EXTRA_MEDIA_PROJECTION_DATA = "mediaProjectionData";
    private Thread audioThread;
    private Thread videoThread;
    private final static String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    /**
     * With surface input and an unchanging screen, the encoder re-emits the last frame after 100
     * ms, so the receiver keeps getting packets.
     */
    private final static int REPEAT_FRAME_DELAY_US = 100_000;
    private final static int FRAME_RATE = 60;
    private final static int IFRAME_INTERVAL = 10; // 10 seconds
    /**
     * Negative means dequeueOutputBuffer blocks until output is ready, so the video loop rechecks
     * mQuit and sendFlag only after each buffer.
     */
    private final static int TIMEOUT_US = -1;
    /**
     * Shared by every audio format and buffer-size call here; at 8-bit mono, one second of audio
     * is 48,000 bytes.
     */
    private final static int SAMPLE_RATE = 48_000;
    private final static int VIDEO_BITRATE = 20_000_000;
    private MediaCodec mEncoder;
    private Surface mSurface;
    private Socket videoSocket;
    private OutputStream videoStream;
    /**
     * Holds 8 bytes of pts with flag bits plus 4 bytes of payload length; ByteBuffer's default
     * big-endian order sets the byte order on the wire.
     */
    private final ByteBuffer headerBuffer = ByteBuffer.allocate(12);
    /**
     * The top two bits of the header's pts field mark the packet type: a config packet carries bit
     * 63 alone, and a key frame carries bit 62 over its relative timestamp.
     */
    private static final long PACKET_FLAG_CONFIG = 1L << 63;
    private static final long PACKET_FLAG_KEY_FRAME = 1L << 62;
    /**
     * When true, each encoded buffer is preceded by the 12-byte header; without it the receiver
     * would get bare H.264 with no packet boundaries.
     */
    private boolean sendFrameMeta = true;
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Static so start() can hand one over, though onStartCommand replaces it with one rebuilt from
     * the intent's data.
     */
    private static MediaProjection mediaProjection;
    private Socket audioSocket;
    private OutputStream audioStream;
    /**
     * Read by the video worker on its own thread, hence volatile; while it is false the loop skips
     * dequeuing, and encoded output stays in the codec until the flag is set again.
     */
    private static volatile boolean sendFlag = true;
    public static void setSendFlag(boolean sendFlag) {
        SocketService.sendFlag = sendFlag;
    }
    /**
     * Presentation time of the first non-config buffer; 0 means not yet set, and every later pts
     * is sent relative to it.
     */
    private long ptsOrigin;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private static final int NOTIFICATION_ID = 1;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Kept so stop() can stop the same service; it stays null until start() has run once.
     */
    private static Intent serviceIntent;


    /**
     * The ip stored here is the host both workers connect to; the passed projection is replaced in
     * onStartCommand by one rebuilt from mediaProjectionData.
     */
    public static void start(Context context, Intent mediaProjectionData, String ip, MediaProjection mp) {
        ALog.i("开始投屏");
        serviceIntent = new Intent(context, SocketService.class);
        serviceIntent.setAction(ACTION_RECORD);
        serviceIntent.putExtra(EXTRA_MEDIA_PROJECTION_DATA, mediaProjectionData);
        context.startForegroundService(serviceIntent);
        serverIp = ip;
        mediaProjection = mp;
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing if start() has never run; stopping the service leads to onDestroy, which tears
     * down both streams.
     */
    public static void stop(Context context) {
        if(serviceIntent!=null)
            context.stopService(serviceIntent);
    }

    /**
     * Posts an ongoing notification and promotes the service to the foreground, which a service
     * launched by startForegroundService must do soon after it starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from O on; the builder below uses the same channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("test",
                    "message", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SocketService.class), 0);
        mBuilder = new NotificationCompat.Builder(this, "test")
                .setContentTitle("赛课堂正在录屏")
                .setContentText(null)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ico)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ico))
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .setOngoing(true);
        // 显示通知
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        // A second notification from the same builder goes to startForeground under the same id as
        // the one just posted, so it replaces that one rather than adding another.
        Notification notification = mBuilder.build();
        startForeground(NOTIFICATION_ID, notification);

    }

    /**
     * A stop action ends the service; otherwise the projection is rebuilt from the parcelled
     * result data with RESULT_OK, and if that yields null the service stops before any worker
     * starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ALog.i("server onstart");
        if (ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Intent mediaProjectionData = intent.getParcelableExtra(EXTRA_MEDIA_PROJECTION_DATA);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK,mediaProjectionData);
        if (mediaProjection == null) {
            ALog.i("Failed to capture audio");
            stopSelf();
        } else {
            // Video starts at every API level, at the size the projection strategy reports; audio
            // playback capture needs Q.
            startVideoRecording(ScreenStrategy.getInstance().getScreenProjectionWidth(),ScreenStrategy.getInstance().getScreenProjectionHeight());
            ALog.i("info="+ Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ALog.i("info= audio support");
                startAudioRecording();
            }
        }
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Limits capture to playback tagged with media, game or unknown usage; sounds with other
     * usages are not captured.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static AudioPlaybackCaptureConfiguration createAudioPlaybackCaptureConfig(
            MediaProjection mediaProjection) {

        AudioPlaybackCaptureConfiguration.Builder builder =
                new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
        builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
        builder.addMatchingUsage(AudioAttributes.USAGE_GAME);
        builder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
        return builder.build();
    }

    /**
     * 8-bit mono PCM at 48 kHz, so each sample is one byte and the receiver can read the stream
     * back without any framing.
     */
    private static AudioFormat createAudioFormat() {
        AudioFormat.Builder builder = new AudioFormat.Builder();
        builder.setEncoding(AudioFormat.ENCODING_PCM_8BIT);
        builder.setSampleRate(SAMPLE_RATE);
        builder.setChannelMask(AudioFormat.CHANNEL_IN_MONO);
        return builder.build();
    }

    /**
     * Builds the recorder that startAudioRecording uses, with the format above, a fixed 1 MiB
     * internal buffer and the playback-capture filter; the minimum buffer size it logs is only
     * reported.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static AudioRecord createAudioRecord(MediaProjection mediaProjection) {
        AudioRecord.Builder builder = new AudioRecord.Builder();
        builder.setAudioFormat(createAudioFormat());
        int recordBufSize = 1024 * 1024;
        ALog.i("recordBufSize=" + AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT));
        builder.setBufferSizeInBytes(recordBufSize);
        builder.setAudioPlaybackCaptureConfig(createAudioPlaybackCaptureConfig(mediaProjection));
        return builder.build();
    }
    /**
     * Same format and capture usages as createAudioRecord, but with the internal buffer sized to
     * the minimum for 8-bit mono rather than 1 MiB.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static AudioRecord createAudioRecord2(MediaProjection mediaProjection) {
        AudioRecord.Builder builder = new AudioRecord.Builder();
        int recordBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT);
        AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_8BIT);
        builder.setAudioFormat(audioFormatBuilder.build()).setBufferSizeInBytes(recordBufSize);
        AudioPlaybackCaptureConfiguration playbackConfig = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .build();
        builder.setAudioPlaybackCaptureConfig(playbackConfig);
        return builder.build();
    }
    /**
     * Sets this app's own capture policy to allow capture by all, then starts a worker that
     * connects the audio socket, starts recording and forwards each read unframed until mQuit is
     * set or a read fails.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void startAudioRecording() {
        ALog.i("info=" + getHarmonyVersion() + " " + isHarmonyOs());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AudioManager am = (AudioManager) SkylabApplicaiton.appContext.getSystemService(Context.AUDIO_SERVICE);
                am.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);
            }
        // Built on the calling thread before the worker starts, so the worker's finally block can
        // stop and release it.
        AudioRecord recorder = createAudioRecord(mediaProjection);
            ALog.i("info= audio start");
            audioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int recordBufSize;
                    try {
                        audioSocket = new Socket();
                        audioSocket.setKeepAlive(true);
                        audioSocket.connect(new InetSocketAddress(serverIp, audioPort));
                        if (audioSocket != null){
                            audioStream = audioSocket.getOutputStream();
                            recorder.startRecording();
                            // Each read is one minimum-sized chunk; for example, a minimum of
                            // 3,840 bytes would carry 80 ms of audio at 48,000 bytes per second.
                            recordBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT);
                            byte[] data = new byte[recordBufSize];
                            while (!mQuit.get()) {
                                // A negative return is an error code, not a length, and ends
                                // the capture.
                                int recordSize = recorder.read(data, 0, recordBufSize);
                                if (recordSize < 0) {
                                    break;
                                }
                                // Re-checked on every pass because onDestroy nulls the stream from
                                // the main thread.
                                if (audioStream != null){
                                    audioStream.write(data,0,recordSize);
                                    audioStream.flush();
                                }
                            }
                        }
                    }catch (SocketException e){
                        e.printStackTrace();
                    }catch(IOException e){
                        e.printStackTrace();
                    }finally {
                        // Reached on socket failure, read error or quit alike; the recorder is
                        // stopped and released, and stopSelf leads to onDestroy, which sets mQuit
                        // for the video worker too.
                        recorder.stop();
                        recorder.release();
                        stopSelf();
                    }
                }
            });
            audioThread.start();
    }
    /**
     * Connects the socket first and only then builds the encoder, so the virtual display starts
     * producing frames only once there is a stream to send them to.
     */
    private void startVideoRecording(int width, int height){
        videoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    videoSocket = new Socket();
                    videoSocket.setKeepAlive(true);
                    videoSocket.connect(new InetSocketAddress(serverIp,videoPort));
                    if (videoSocket != null){
                        videoStream = videoSocket.getOutputStream();
                        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                        format.setString(MediaFormat.KEY_MIME, MIME_TYPE);
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE); // fps
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL); // seconds between I-frames
                        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, REPEAT_FRAME_DELAY_US); // µs
                        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
                        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        // createInputSurface is valid only between configure and start, which
                        // fixes this order, and the virtual display below needs the surface to
                        // exist.
                        mSurface = mEncoder.createInputSurface();
                        ALog.i("created input surface: " + mSurface);
                        mEncoder.start();

                        // Uses a dpi of 1; the display renders the projected screen into the
                        // encoder's surface at the configured size, so encoded buffers start
                        // arriving only after this call.
                        mVirtualDisplay = mediaProjection.createVirtualDisplay(TAG + "-display", width, height, 1 /* dpi */,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mSurface, null, null);
                        while (!mQuit.get()) {
                            if(sendFlag){
                                int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
                                if (index >= 0) { //存入数据后获取index，有效index则释放缓冲区.TIMEOUT_US值，负数一直等待，0立刻返回;
                                    ByteBuffer codecBuffer = mEncoder.getOutputBuffer(index); //这里负责填充接收的数据
                                    if (sendFrameMeta) {
                                        headerBuffer.clear();
                                        long pts;
                                        // Codec config buffers carry parameter data rather than a
                                        // frame, so they get a pts of 1<<63 alone, with no
                                        // timestamp.
                                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                            pts = PACKET_FLAG_CONFIG; // non-media data packet
                                        } else {
                                            // Worked example: a first frame at 5,000,000 µs sets
                                            // the origin, and a later frame at 5,016,666 µs gets
                                            // pts 16,666; if it is a key frame, the header carries
                                            // 16,666 | 1<<62.
                                            if (ptsOrigin == 0) {
                                                ptsOrigin = mBufferInfo.presentationTimeUs;
                                            }
                                            pts = mBufferInfo.presentationTimeUs - ptsOrigin;
                                            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                                                pts |= PACKET_FLAG_KEY_FRAME;
                                            }
                                        }
                                        headerBuffer.putLong(pts);
                                        // The length is taken before the payload is copied out,
                                        // because the get() below consumes remaining().
                                        headerBuffer.putInt(codecBuffer.remaining());
                                        // Flip makes the 12 written bytes readable from position
                                        // 0.
                                        headerBuffer.flip();
                                        byte[] header = new byte[headerBuffer.remaining()];
                                        headerBuffer.get(header, 0, header.length);
                                        if (videoStream != null){
                                            videoStream.write(header);
                                            videoStream.flush();
                                        }
                                    }
                                    // The payload is copied into a fresh array before release,
                                    // because the codec reuses the buffer after
                                    // releaseOutputBuffer.
                                    byte[] array = new byte[codecBuffer.remaining()];
                                    codecBuffer.get(array, 0, array.length);
                                    if (videoStream != null){
                                        videoStream.write(array);
                                        videoStream.flush();
                                    }
                                    mEncoder.releaseOutputBuffer(index, false); //释放输出缓冲区
                                    try {
                                        // An interrupt from onDestroy that lands here is caught,
                                        // which clears it, so the loop carries on until it sees
                                        // mQuit.
                                        Thread.sleep(5);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Whether the loop ended or the connection failed, the encoder and its
                    // surface are released and, as with the audio worker, the service stops.
                    if (mEncoder != null) {
                        mEncoder.release();
                    }
                    if (mSurface != null) {
                        mSurface.release();
                    }
                    stopSelf();
                }
            }
        });

        videoThread.start();
    }
    /**
     * Takes the first listed encoder that supports H.264 and returns the first of its color
     * formats that is YUV420 semi-planar or planar, falling back to flexible YUV420; the
     * surface-input encoder above configures COLOR_FormatSurface instead.
     */
    private int getSupportColorFormat() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The loop condition stops the scan as soon as a matching encoder has been stored.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
            if (!mci.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            for (String type : mci.getSupportedTypes()) {
                if (type.equals(MIME_TYPE)) {
                    Log.d(TAG, "found");
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                continue;
            }
            codecInfo = mci;
        }
        Log.e("AvcEncoder", "Found " + codecInfo.getName() + " supporting " + MIME_TYPE);
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);
        Log.e("AvcEncoder","length-"+capabilities.colorFormats.length + "==" + Arrays.toString(capabilities.colorFormats));
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            //21,19
            Log.d(TAG, "MediaCodecInfo COLOR FORMAT :" + capabilities.colorFormats[i]);
            if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return capabilities.colorFormats[i];
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;//2135033992
    }

    /**
     * Sets the quit flag first so that both loops stop at their next check, then interrupts the
     * workers, releases the display and projection, and closes each stream before its socket; a
     * worker blocked in a write on a closed socket fails with an IOException and reaches its
     * finally block.
     */
    @Override
    public void onDestroy() {
        ALog.i("info= stop screen");
        super.onDestroy();
        mQuit.set(true);
        stopForeground(true);
        if(audioThread != null){
            audioThread.interrupt();
            audioThread = null;
            ALog.i("info= stop audio");
        }
        if(videoThread != null){
            videoThread.interrupt();
            videoThread = null;
            ALog.i("info= stop video");
        }
        if(mVirtualDisplay!=null)
            mVirtualDisplay.release();
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        if(audioStream != null){
            try {
                audioStream.flush();
                audioStream.close();
                audioStream = null;
                if(audioSocket != null){
                    audioSocket.close();
                    audioSocket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (videoStream != null){
            try {
                videoStream.flush();
                videoStream.close();
                videoStream = null;
                if(videoSocket != null){
                    videoSocket.close();
                    videoSocket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    //region 鸿蒙内录兼容处理
    private String getHarmonyVersion() {
        // Empty string when the property is absent or unreadable; its only use here is the log
        // line in startAudioRecording.
        return getProp("hw_sc.build.platform.version", "");
    }
    /**
     * Calls SystemProperties.get by reflection, since it is not public SDK API; an empty result or
     * any failure, including a missing class or method, yields defaultValue.
     */
    private String getProp(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            // The receiver argument is ignored because get is static.
            value = (String) method.invoke(spClz, key);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Asks a vendor build class for its OS brand by reflection and compares it case-insensitively;
     * where the class or method is absent, the throwable is caught and the result is false.
     */
    public boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "Harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }
    //endregion
}
