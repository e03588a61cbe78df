/*
 * Flash modes and camera facings as plain ints, each set tied to an @IntDef annotation that lint
 * checks at annotated parameters and is discarded after compiling. Two landscape rotation angles
 * are given in degrees.
 */
package com.norretro.simpleImage;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Constants {

    int FLASH_OFF = 0;
    int FLASH_ON = 1;
    int FLASH_TORCH = 2;
    int FLASH_AUTO = 3;
    int FLASH_RED_EYE = 4;

    @IntDef({FLASH_OFF, FLASH_ON, FLASH_TORCH, FLASH_AUTO, FLASH_RED_EYE})
    @Retention(RetentionPolicy.SOURCE)
    @interface FlashMode {}
    int CAMERA_FACING_BACK = 0;
    int CAMERA_FACING_FRONT = 1;

    @IntDef({CAMERA_FACING_BACK, CAMERA_FACING_FRONT})
    @Retention(RetentionPolicy.SOURCE)
    @interface CameraFacing {}

    int LANDSCAPE_90 = 90;
    int LANDSCAPE_270 = 270;
}
