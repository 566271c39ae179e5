/*
 * Static helpers for progress dialogs, connectivity checks, toasts, splitting strings into chunks
 * and blocking delays. The last progress dialog shown is kept in a public static field so other
 * code can reach it and dismiss it.
 */
package com.raltanex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Util {

    public static ProgressDialog xh_pDialog;

    public static void showprogressdialog(Context context, String msg, boolean indeterminate, boolean cancelable) {
        xh_pDialog = ProgressDialog.show(context, null, msg, indeterminate, cancelable);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static void showTips(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Splits s into consecutive pieces of len characters; the last piece may be shorter.
     */
    public static List<String> getStrList(String s, int len) {
        List<String> list = new ArrayList<String>();
        // len must be positive for i to advance. Example: "abcdefg" with len 3 gives abc, def, g,
        // and an empty string gives an empty list.
        for (int i = 0; i < s.length(); i += len) {
            list.add(s.substring(i, Math.min(i + len, s.length())));
        }
        return list;
    }

    public static void delay(int ms) {
        try {
            // An interrupt ends the wait early and is swallowed.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
