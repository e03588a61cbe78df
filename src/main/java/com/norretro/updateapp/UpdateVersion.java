/*
 * Opens the given APK file in the system installer.
 */
package com.norretro.updateapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Hands a downloaded APK to the system installer.
 */
public class UpdateVersion {
    private final Context context;

    public UpdateVersion(Context context) {
        this.context = context;
    }

    public void installApk(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The APK MIME type makes the system route the file to its package installer.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // Needed when the context is not an activity, since a task must then be created.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
