/*
 * Receives each audio frame, as shorts or bytes, and the end of playback.
 */
package com.norretro.audio;

public interface RemoteListener {
    /**
     * 录制过程每一帧数据回调
     */
    void recordOfByte(short[] data, int mSampleRates, int mChannelCount);

    void recordOfByte(byte[] data, int mSampleRates, int mChannelCount);

    public void endRecord();
}
