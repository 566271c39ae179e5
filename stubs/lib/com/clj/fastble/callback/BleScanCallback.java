// Small stand-in replacement for the FastBle library (com.clj.fastble), written for this app.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Called once per device (by MAC) found during the scan. */
    public abstract void onScanning(BleDevice result);

    /** Every device found, each with its latest scan result. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
