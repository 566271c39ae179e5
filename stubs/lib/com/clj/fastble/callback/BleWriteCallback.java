// Small stand-in replacement for the FastBle library (com.clj.fastble), written for this app.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    /** current counts packets from 1; current == total on the last one. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
