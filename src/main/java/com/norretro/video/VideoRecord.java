package com.norretro.video;

import android.hardware.Camera;
import android.view.SurfaceHolder;

/**
 * What VideoRecordManager records from: the open camera and the surface of its preview.
 */
public interface VideoRecord {
    /**
     * Must return an open camera; VideoRecordManager unlocks it while recording.
     */
    Camera getCamera();

    SurfaceHolder getSurfaceHolder();
}
