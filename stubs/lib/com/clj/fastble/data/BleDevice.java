// Small stand-in replacement for the FastBle library (com.clj.fastble), written for this app.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;

/** A found or addressed BLE device: the platform device, its name, RSSI and raw advertisement. */
public class BleDevice implements Parcelable {

    private final BluetoothDevice device;
    private final String name;
    private final int rssi;
    private final byte[] scanRecord;
    private final long timestampNanos;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
        String n = device.getName();
        // When the platform has no name for the device, this stub takes the advertised local name,
        // whereas FastBle's BleDevice.getName returns the platform name alone and so gives null
        // then.
        this.name = n != null ? n : localName(scanRecord);
    }

    private BleDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        name = in.readString();
        rssi = in.readInt();
        scanRecord = in.createByteArray();
        timestampNanos = in.readLong();
    }

    /** The advertised local name (AD type 0x09 complete or 0x08 shortened), or null. */
    private static String localName(byte[] record) {
        int i = 0;
        while (record != null && i + 1 < record.length && record[i] != 0) {
            int len = record[i] & 0xFF;
            int type = record[i + 1] & 0xFF;
            if ((type == 0x09 || type == 0x08) && i + 1 + len <= record.length) {
                return new String(record, i + 2, len - 1, StandardCharsets.UTF_8);
            }
            i += len + 1;
        }
        return null;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
        dest.writeLong(timestampNanos);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
