package com.norretro.util;

import com.norretro.skylabpro.SkylabApplicaiton;

import java.io.File;

/**
 * Where the timed video is recorded.
 */
public class FileUtil {

    public static String getVideoPath() {
        // Always the same file, so each recording replaces the last one.
        return new File(SkylabApplicaiton.appContext.getFilesDir(), "video.mp4").getAbsolutePath();
    }
}
