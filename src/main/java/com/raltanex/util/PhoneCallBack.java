package com.raltanex.util;

import android.os.Handler;

/**
 * Hands a reply to the caller's Handler as Message.obj.
 */
public class PhoneCallBack {

    private Handler handler;

    public PhoneCallBack(Handler handler) {
        this.handler = handler;
    }

    public void back(Object obj) {
        handler.obtainMessage(0, obj).sendToTarget();
    }
}
