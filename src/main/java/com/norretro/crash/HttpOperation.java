package com.norretro.crash;

import java.io.File;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts a file with its form fields to the server.
 */
public class HttpOperation {
    /**
     * One client serves every send, so all uploads share its connection and thread pools.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Sends file and params as one multipart form, enqueued; the answer or the failure goes to
     * callback on OkHttp's thread.
     */
    public static void httpFormSend(String url, File file, Map<String, Object> params, Callback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Each value is sent as its string form, so a null value goes as the text "null".
                builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // The file part always follows the fields and takes the file's own name; file must not be
        // null.
        builder.addFormDataPart("file", file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        client.newCall(request).enqueue(callback);
    }
}
