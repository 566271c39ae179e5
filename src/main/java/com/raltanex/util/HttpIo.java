package com.raltanex.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs url off the main thread and hands the body to the callback; on failure it hands over the
 * error's text instead, which the caller's JSON parsing then reports.
 */
public class HttpIo {

    public HttpIo(Context context, final String url, final PhoneCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    in.close();
                    conn.disconnect();
                    callBack.back(out.toString("UTF-8"));
                } catch (Exception e) {
                    callBack.back(e.toString());
                }
            }
        }).start();
    }
}
