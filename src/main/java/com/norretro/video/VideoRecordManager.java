/*
 * Records from the VideoRecord's open camera and microphone into FileUtil.getVideoPath(). start
 * unlocks the camera for MediaRecorder, starts recording and schedules a single notice after the
 * given seconds. stop cancels that notice, releases the recorder and locks the camera again. The
 * notice does not stop recording; the caller must call stop.
 */
package com.norretro.video;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.norretro.util.FileUtil;
import com.norretro.util.VideoListener;

import java.io.IOException;

/**
 * Records the camera and the microphone of a VideoRecord into FileUtil.getVideoPath() for a given
 * number of seconds.
 */
public class VideoRecordManager {
    private final VideoRecord videoRecord;
    /**
     * Bound to the main looper, so the finish notice runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder mediaRecorder;
    private Camera camera;
    private Runnable finishTask;

    public VideoRecordManager(VideoRecord videoRecord) {
        this.videoRecord = videoRecord;
    }

    /**
     * Starts recording; after seconds the listener is told OnVideoChangeListener(1).
     */
    public void start(int seconds, final VideoListener listener) {
        // Stopping first releases any earlier recorder and relocks its camera before a new run
        // starts.
        stop();
        camera = videoRecord.getCamera();
        // The camera must be unlocked before MediaRecorder can use it.
        camera.unlock();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        // MediaRecorder's order is required: sources, then output format, then encoders; a
        // different order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setPreviewDisplay(videoRecord.getSurfaceHolder().getSurface());
        mediaRecorder.setOutputFile(FileUtil.getVideoPath());
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finishTask = new Runnable() {
            @Override
            public void run() {
                listener.OnVideoChangeListener(1);
            }
        };
        // For example, 10 seconds becomes a 10000 ms delay; the long multiply keeps large values
        // from overflowing int.
        handler.postDelayed(finishTask, seconds * 1000L);
    }

    /**
     * Stops and releases the recorder and gives the camera back.
     */
    public void stop() {
        // removeCallbacks ignores a null Runnable, so this is harmless before the first start.
        handler.removeCallbacks(finishTask);
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (camera != null) {
            // Locking returns the camera to the app's own use after recording.
            camera.lock();
            camera = null;
        }
    }
}
