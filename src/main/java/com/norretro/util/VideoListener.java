package com.norretro.util;

/**
 * Told when a timed recording changes state; mode 1 means it has ended.
 */
public interface VideoListener {
    /**
     * VideoRecordManager sends only 1, on the main thread.
     */
    public void OnVideoChangeListener(int mode);
}
