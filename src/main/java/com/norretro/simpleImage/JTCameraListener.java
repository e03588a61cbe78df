/*
 * Callbacks BasicCameraView delivers to its listener for camera, preview, capture and face events;
 * BasicImageActivity acts on preview start and stop.
 */
package com.norretro.simpleImage;

import android.graphics.Bitmap;

import java.io.File;

public interface JTCameraListener {
    void onCameraOpend();
    void onCameraClosed();
    void onCut(File t);
    void onCupture(Bitmap bmp);
    void onShutter();
    void onPreviewStart();
    void onPreviewStop();
    void onGetFaces(BasicCameraView.Face[] faces);
}
