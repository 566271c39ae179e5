/*
 * Mirrors each warning line into log.txt under the app's files directory as well as logcat. init
 * must run first: until it sets the shared file, w reaches only logcat.
 */
package com.raltanex.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines to log.txt in the app's files directory as well as to logcat.
 */
public class LogToFile {

    private static File logFile;

    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), "log.txt");
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        if (logFile == null) {
            return;
        }
        // Locale.US keeps the time stamp's digits ASCII whatever the device locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Append mode reopens the file for every line, and try-with-resources closes it; a write
        // failure is only printed and is never thrown to the caller.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " W/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
