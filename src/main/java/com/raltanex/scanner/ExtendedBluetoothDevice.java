/*
 * Wraps a BluetoothDevice with the name, signal strength and bond state shown for it. It is built
 * either from a scan result or from a device that is already bonded. matches pairs a new scan
 * result with this entry by hardware address.
 */
package com.raltanex.scanner;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ExtendedBluetoothDevice {
    /**
     * Placeholder signal strength for bonded devices, which have no scan reading.
     */
    final static int NO_RSSI = -1000;

    public final BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean isBonded;

    public ExtendedBluetoothDevice(final ScanResult scanResult) {
        device = scanResult.getDevice();
        // The name comes from the advertised scan record and stays null when the result has no
        // record.
        name = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
        rssi = scanResult.getRssi();
        isBonded = false;
    }

    public ExtendedBluetoothDevice(final BluetoothDevice bondedDevice) {
        device = bondedDevice;
        name = bondedDevice.getName();
        rssi = NO_RSSI;
        isBonded = true;
    }

    public boolean matches(final ScanResult scanResult) {
        // Compares only the address strings, so a result still matches after its name or RSSI
        // changes.
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }
}
