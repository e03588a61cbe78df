/*
 * Opens the camera chosen by mFacing once its surface exists and streams the preview onto it. The
 * camera is released when the surface is destroyed. Each preview frame replaces mFrame and clears
 * mBitmap, so getBitmap converts a frame to RGB at most once and reuses the result until the next
 * frame arrives. stopPreview leaves the camera open but detaches the frame callback, which freezes
 * the last frame for getBitmap. takePicture is separate: it delivers a full JPEG capture to the
 * listener, decoded as a bitmap.
 */
package com.norretro.simpleImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norretro.skylabpro.ALog;

import java.io.IOException;

/**
 * Camera view of the photo screens: shows the preview of the chosen camera on its surface and
 * keeps the latest preview frame, which getBitmap returns (after stopPreview, the frame the view
 * stopped on).
 */
public class BasicCameraView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * A face found in the preview.
     */
    public static class Face {
    }

    private JTCameraListener mListener;
    private Camera mCamera;
    /**
     * Camera id passed to Camera.open; the back camera is used until setCameraFacing changes it.
     */
    private int mFacing = Constants.CAMERA_FACING_BACK;
    /**
     * Raw NV21 buffer of the newest preview frame, laid out as mFrameWidth by mFrameHeight.
     */
    private byte[] mFrame;
    /**
     * Cached conversion of mFrame; null means the current frame has not been converted yet.
     */
    private Bitmap mBitmap;
    private int mFrameWidth;
    private int mFrameHeight;

    public BasicCameraView(Context context) {
        this(context, null);
    }

    public BasicCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers for surface events so the preview starts and stops with the surface's life.
        getHolder().addCallback(this);
    }

    public void setListener(JTCameraListener listener) {
        mListener = listener;
    }

    /**
     * Switches to the other camera, restarting the preview if one is running.
     */
    public void setCameraFacing(@Constants.CameraFacing int facing) {
        if (facing == mFacing) {
            return;
        }
        mFacing = facing;
        // With no open camera, only the field changes, and the next surfaceCreated opens the new
        // facing.
        if (mCamera != null) {
            releaseCamera();
            startPreview();
        }
    }

    public void startPreview() {
        // Opens the camera only when none is held, so calling this again after stopPreview
        // restarts the same camera.
        if (mCamera == null) {
            mCamera = Camera.open(mFacing);
            if (mListener != null) {
                mListener.onCameraOpend();
            }
        }
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The frame size is read here because getBitmap indexes mFrame by these dimensions.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                mFrame = data;
                // Clearing the cache makes the next getBitmap convert this new frame.
                mBitmap = null;
            }
        });
        mCamera.startPreview();
        if (mListener != null) {
            mListener.onPreviewStart();
        }
    }

    public void stopPreview() {
        if (mCamera != null) {
            // Detaching the callback first keeps mFrame on the last frame shown, so getBitmap
            // still works after the stop.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
        if (mListener != null) {
            mListener.onPreviewStop();
        }
    }

    public void takePicture() {
        if (mCamera == null) {
            return;
        }
        // The raw callback is null, so only the shutter event and the JPEG callback fire.
        mCamera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                if (mListener != null) {
                    mListener.onShutter();
                }
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                if (mListener != null) {
                    mListener.onCupture(BitmapFactory.decodeByteArray(data, 0, data.length));
                }
            }
        });
    }

    /**
     * The latest preview frame (NV21) as a bitmap, or null before the first frame; converted once
     * a frame.
     */
    public Bitmap getBitmap() {
        // Returns the cached bitmap when the current frame is already converted, or null before
        // any frame has arrived.
        if (mFrame == null || mBitmap != null) {
            return mBitmap;
        }
        int[] argb = new int[mFrameWidth * mFrameHeight];
        int frameSize = mFrameWidth * mFrameHeight;
        for (int j = 0; j < mFrameHeight; j++) {
            // In NV21 the Y plane (width times height bytes) is followed by interleaved V and U
            // samples at half resolution, so each pair of rows shares one chroma row. For example,
            // with width 640 and row 3, uvp starts at frameSize + 640.
            int uvp = frameSize + (j >> 1) * mFrameWidth;
            int u = 0;
            int v = 0;
            for (int i = 0; i < mFrameWidth; i++) {
                int y = Math.max((0xff & mFrame[j * mFrameWidth + i]) - 16, 0);
                // Each V,U pair covers two pixels: it is read on even columns and reused on the
                // odd column that follows.
                if ((i & 1) == 0) {
                    v = (0xff & mFrame[uvp++]) - 128;
                    u = (0xff & mFrame[uvp++]) - 128;
                }
                // BT.601 conversion in fixed point scaled by 1024; each channel is clamped to
                // 0..262143, which is 18 bits (8 bits of colour times 1024).
                int y1192 = 1192 * y;
                int r = Math.min(Math.max(y1192 + 1634 * v, 0), 262143);
                int g = Math.min(Math.max(y1192 - 833 * v - 400 * u, 0), 262143);
                int b = Math.min(Math.max(y1192 + 2066 * u, 0), 262143);
                // The shifts move the top 8 bits of each 18-bit value into place. For example,
                // Y=235 with neutral chroma gives 1192×219 = 261048, and 261048 >> 10 = 254, so
                // the pixel is 0xfffefefe.
                argb[j * mFrameWidth + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00)
                        | ((b >> 10) & 0xff);
            }
        }
        mBitmap = Bitmap.createBitmap(argb, mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
        return mBitmap;
    }

    /**
     * Clears the callback, stops and releases so other code can open the camera; nulling the field
     * makes startPreview open a new one.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            if (mListener != null) {
                mListener.onCameraClosed();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ALog.i("camera surface created");
        // setPreviewDisplay needs a live surface, so the preview starts only once the surface
        // exists.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here means the camera is reopened in the next surfaceCreated.
        releaseCamera();
    }
}
