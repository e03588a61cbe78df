/*
 * Static logging helper used across the app: i() writes only when debug is set, while e() and
 * fmt() always write. Each call either appends a line to the file stream fos or goes to Android's
 * Log under a tag starting with PREFIX, depending on bLog2File. The variants that take only a
 * message read the calling class, method and line from the stack, so callers need no tag. File
 * output depends on prepare() having opened fos first.
 */
package com.norretro.skylabpro;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ALog {
    public static boolean debug = false;//编译前注意关闭log
    public static String PREFIX = "stbserver-";
    /**
     * When true, lines go to fos instead of logcat; prepare() clears it if the file cannot be
     * opened.
     */
    static boolean bLog2File = false;
    static FileOutputStream fos = null;

    public static  void prepare(){
        // Returns at once while file logging is off, so in that case fos stays null.
        if (!bLog2File) return;
        try {
            File file = new File(SkylabApplicaiton.appContext.getFilesDir()+ "/log.txt");
            // An existing log.txt is deleted and recreated, so each successful prepare() starts
            // from an empty file.
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
        }catch (Exception e){
            bLog2File = false;
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            if (bLog2File) {
                log2FileBytes((PREFIX + tag + "/  " + msg + "\n").getBytes());
            } else {
                Log.i(PREFIX + tag, msg);
            }
        }
    }

    public static void i(String msg) {
        if (debug) {
            StackTraceElement stackTraceElement = getInvoker();
            String tag = stackTraceElement.getClassName();
            // With a call from onCreate, this yields a message such as "[onCreate:66]initial ",
            // tagged with the caller's class name.
            msg = "[" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber() + "]" + msg;

            if (bLog2File) {
                log2FileBytes((PREFIX + tag + "/  " + msg + "\n").getBytes());
            } else {
                Log.i(PREFIX + tag, msg);
            }
        }
    }

    public static void e(String msg)
    {
        StackTraceElement stackTraceElement = getInvoker();
        String tag = stackTraceElement.getClassName();
        msg = "[" + stackTraceElement.getMethodName() + ":" + stackTraceElement.getLineNumber() + "]" + msg;

        if (bLog2File) {
            log2FileBytes((PREFIX + tag + "/  " + msg + "\n").getBytes());
        } else {
            Log.e(PREFIX + tag, msg);
        }
    }

    private static StackTraceElement getInvoker() {
        // The fixed depth of 4 assumes the public logging method is called straight from the code
        // being logged; putting another helper layer in between reports the wrong frame.
        return Thread.currentThread().getStackTrace()[4];
    }

    public static void fmt(String tag, String s, Object... objs) {
        // Uses String.format, so a pattern that does not match objs throws instead of logging.
        String msg = String.format(s, objs);
        if (bLog2File) {
            log2FileBytes((PREFIX + tag + "/  " + msg + "\n").getBytes());
        } else {
            Log.i(PREFIX + tag, msg);
        }
    }

    static String makeLogFileName(){
        // Produces names of the form stbserver-log-MODEL-DEVICE-yyyy-MM-dd-HH-mm-ss-.txt from the
        // build values and the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date();
        String sdf_date  = sdf.format(date);
        return "stbserver-"+"log-"+(Build.MODEL+"-"+Build.DEVICE+ "-"
                +sdf_date+"-"+".txt");
    }
    static void log2FileBytes(byte[] data) {
       // Any failure here is swallowed and the line is dropped, including a null fos when
       // prepare() never opened the file.
       try {
           fos.write(data);
       }catch (Exception ex){
       }
    }

    static void delAllIfTotalMoreThanOneMillion() {
        final String LOGDIR = "logs";

        File dir = SkylabApplicaiton.appContext.getDir(LOGDIR, Context.MODE_WORLD_READABLE);

        File[] files = dir.listFiles();
        long sum = 0;
        for (File f : files) {
            sum += f.length();
        }
        // The threshold is 1,048,576 bytes in total: three 400 KB files add up to 1,228,800 bytes
        // and clear the whole folder, not just the largest file.
        if (sum >= 1024 * 1024) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
