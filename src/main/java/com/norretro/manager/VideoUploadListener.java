/*
 * Callback that receives the status of a video upload as a string.
 */
package com.norretro.manager;

public interface        VideoUploadListener {

    public   void     OnVideoUploadStatus(String status);
}
