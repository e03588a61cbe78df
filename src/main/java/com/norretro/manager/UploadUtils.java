/*
 * Saves a bitmap into the app's cache folder as a JPEG file and posts it as a multipart form
 * through HttpOperation. The outcome comes back on OkHttp's thread, and report moves it to the
 * activity's UI thread before the listener sees it. The listener gets one text in both cases: the
 * response body on success, or the fixed failure text on a network error or a non-2xx answer.
 */
package com.norretro.manager;

import android.app.Activity;
import android.graphics.Bitmap;

import com.norretro.crash.HttpOperation;
import com.norretro.skylabpro.ALog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Uploads a picture to the classroom server.
 */
public class UploadUtils {

    /**
     * Posts bitmap as a JPEG file (named fileName, or photo<time>.jpg when null) with params in a
     * multipart form to url; the server's answer, or "上传失败", goes to listener on the main
     * thread.
     */
    public static void uploadFile(final Activity activity, Bitmap bitmap, String url,
                                  Map<String, Object> params, String fileName,
                                  final VideoUploadListener listener) {
        // Reusing the same fileName overwrites the earlier file in the cache folder; the generated
        // name includes the millisecond clock, so those names differ between calls.
        File file = new File(activity.getCacheDir(),
                fileName != null ? fileName : "photo" + System.currentTimeMillis() + ".jpg");
        // The try-with-resources closes the stream before the send below, so the whole JPEG is on
        // disk when OkHttp reads the file.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both callback methods run on OkHttp's worker thread, so neither touches the listener
        // directly.
        HttpOperation.httpFormSend(url, file, params,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ALog.e("upload failure " + e.getMessage());
                        report(activity, listener, "上传失败");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx status gives the same text as a network failure, so the
                        // listener can't tell the two apart.
                        report(activity, listener, response.isSuccessful() ? response.body().string() : "上传失败");
                    }
                });
    }

    /**
     * The status is final so the Runnable can capture it, and the listener runs on the activity's
     * UI thread.
     */
    private static void report(Activity activity, final VideoUploadListener listener, final String status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.OnVideoUploadStatus(status);
            }
        });
    }
}
