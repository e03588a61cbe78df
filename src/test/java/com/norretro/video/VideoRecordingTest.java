/*
 * Exercises two recording screens through their views, reading their MediaRecorder fields by
 * reflection and checking state with ShadowMediaRecorder. VideoActivity records for the
 * "video_duration" extra, then releases the recorder and shows an upload button. Upload returns
 * result 1002 with the path. BasicVideoActivity toggles start and stop on one button behind a
 * one-second click gate and returns the same result and path extra. It also copes with a lost
 * surface, a recorder that cannot start and the maximum-duration callback.
 */
package com.norretro.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.view.SurfaceView;
import android.view.View;

import com.norretro.TestSupport;
import com.norretro.simplevideo.BasicVideoActivity;
import com.norretro.skylabpro.R;
import com.norretro.skylabpro.VideoActivity;
import com.norretro.util.FileUtil;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {

    @Before
    public void setUp() {
        // Called only for its effect on app state; the returned application is not needed here.
        TestSupport.freshApp();
    }

    @Test
    public void timedVideoRecordsForItsDurationThenUploads() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("video_duration", 3);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        TestSupport.createSurface(activity.findViewById(R.id.camera));
        activity.findViewById(R.id.record).performClick();
        // Field names are read by reflection, so renaming "videoRecordManager" or "mediaRecorder"
        // breaks this test without a compile error.
        VideoRecordManager manager = ReflectionHelpers.getField(activity, "videoRecordManager");
        MediaRecorder recorder = ReflectionHelpers.getField(manager, "mediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertEquals(FileUtil.getVideoPath(), shadowOf(recorder).getOutputPath());
        assertEquals(View.GONE, activity.findViewById(R.id.record).getVisibility());

        // Worked timing: after 2 of the 3 seconds the upload button is still hidden; one more
        // second reaches 3 s, so the recorder is released and the button shown.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.upload).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upload).getVisibility());

        activity.findViewById(R.id.upload).performClick();
        // The same result code, 1002, is checked for both screens.
        assertEquals(1002, shadowOf(activity).getResultCode());
        assertEquals(FileUtil.getVideoPath(), shadowOf(activity).getResultIntent().getStringExtra("video_path"));
    }

    private BasicVideoActivity startRecording() {
        // Zero puts the first tap of each test far outside the one-second gate, whatever an
        // earlier test left in the static.
        ReflectionHelpers.setStaticField(BasicVideoActivity.class, "lastClickTime", 0L);   // kept across screens
        BasicVideoActivity activity = Robolectric.buildActivity(BasicVideoActivity.class).setup().get();
        TestSupport.createSurface(activity.findViewById(R.id.surfaceview));
        // Lets the screen's work posted within its first second run before start is tapped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.start).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void basicVideoStartThenStopReturnsTheFile() throws InterruptedException {
        BasicVideoActivity activity = startRecording();
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediarecorder");
        String path = shadowOf(recorder).getOutputPath();
        // Only the prefix under the files directory and the .mp4 suffix are fixed; the rest of the
        // name is not checked.
        assertTrue(path, path.startsWith(activity.getFilesDir() + "/videoa1b2c3d4e5f60718") && path.endsWith(".mp4"));
        assertEquals(640, shadowOf(recorder).getVideoWidth());

        activity.findViewById(R.id.start).performClick();   // within the one-second gate: ignored
        ShadowLooper.idleMainLooper();
        assertTrue(!activity.isFinishing());
        // Idling the looper does not move the wall clock, so a real one-second sleep is needed
        // before the gate lets a tap through.
        Thread.sleep(1000);   // the gate reads the wall clock
        activity.findViewById(R.id.start).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(1002, shadowOf(activity).getResultCode());
        assertEquals(path, shadowOf(activity).getResultIntent().getStringExtra("video_path"));
    }

    @Test
    public void aRecordingWhoseSurfaceWentIsStillFinishedByStop() throws InterruptedException {
        BasicVideoActivity activity = startRecording();
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediarecorder");
        // Called directly to simulate losing the surface mid-recording; the stop tap after it must
        // still release the recorder and return the path.
        activity.surfaceDestroyed(((SurfaceView) activity.findViewById(R.id.surfaceview)).getHolder());   // paused
        Thread.sleep(1000);
        activity.findViewById(R.id.start).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(shadowOf(recorder).getOutputPath(), shadowOf(activity).getResultIntent().getStringExtra("video_path"));
    }

    /** The microphone is held by another app: the recorder cannot start. */
    @Implements(MediaRecorder.class)
    public static class ShadowBusyRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }

    @Test
    @Config(shadows = ShadowBusyRecorder.class)
    public void aRecorderThatCannotStartIsLetGoAndTheNextTapTriesAgain() throws InterruptedException {
        BasicVideoActivity activity = startRecording();
        // After the failed start, the activity must have dropped its recorder reference.
        assertNull(ReflectionHelpers.getField(activity, "mediarecorder"));
        Thread.sleep(1000);
        activity.findViewById(R.id.start).performClick();
        ShadowLooper.idleMainLooper();
        // Under this shadow the retry also fails, and the screen must stay open rather than
        // finish.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void basicVideoEndsAtTheMaximumDuration() {
        BasicVideoActivity activity = startRecording();
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediarecorder");
        assertEquals(60000, shadowOf(recorder).getMaxDuration());
        // Calls the registered listener as the recorder would once the 60000 ms limit passes; the
        // outcome must match a manual stop.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1002, shadowOf(activity).getResultCode());
        assertEquals(shadowOf(recorder).getOutputPath(), shadowOf(activity).getResultIntent().getStringExtra("video_path"));
    }
}
