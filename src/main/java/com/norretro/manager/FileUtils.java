package com.norretro.manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reads and writes the small JSON settings files kept in the app's files folder.
 */
public class FileUtils {

    /**
     * Returns the text of files/name, or null when there is no such file or it can't be read.
     */
    public static String jsonReadFile(String name, Context context) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // One read fills a buffer sized to the file; only the bytes read are decoded, and
            // Math.max turns a -1 result into an empty string.
            byte[] data = new byte[(int) file.length()];
            int len = fis.read(data);
            return new String(data, 0, Math.max(len, 0), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces files/name with the object's JSON text in UTF-8; a failed write is only logged, so
     * the caller is not told.
     */
    public static void jsonWriteFile(JSONObject jsonObject, String name, Context context) {
        try (FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), name))) {
            fos.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
