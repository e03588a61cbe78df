/*
 * Ties the back camera's lifetime to the surface: it is opened and previewing while the surface
 * exists, and released when it goes.
 */
package com.norretro.video;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the back camera's preview on its surface while the surface exists.
 */
public class VideoCameraView extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;

    public VideoCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Returns null before the surface is created and after it is destroyed.
     */
    public Camera getCamera() {
        return mCamera;
    }

    public SurfaceHolder getSurfaceHolder() {
        return getHolder();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new camera is opened each time the surface is created, because surfaceDestroyed
        // releases the old one.
        mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing frees the camera for other users; nulling the field makes getCamera report
        // that none is open.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
