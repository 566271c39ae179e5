/*
 * Walks raw advertising data as length-type-data structures and collects each 16-, 32- and 128-bit
 * service UUID as a ParcelUuid. parseFromBytes is the only way to build an instance. parseUuids
 * turns each little-endian value into the canonical text form, widening short values with the
 * Bluetooth base UUID.
 */
package com.raltanex.bluetooth;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the advertised service UUIDs (AD types 0x02..0x07) from raw advertising data.
 */
public class ScanRecordUtil {

    /**
     * Tail of the Bluetooth base UUID; a short UUID fills the leading eight hex digits.
     */
    private static final String BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

    private final List<ParcelUuid> serviceUuids;

    private ScanRecordUtil(List<ParcelUuid> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    /** The service UUIDs, or null when none are advertised or the data is malformed. */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return new ScanRecordUtil(null);
        }
        List<ParcelUuid> uuids = new ArrayList<>();
        try {
            int pos = 0;
            while (pos < scanRecord.length) {
                // The length counts the type byte plus the data; zero marks the end of the
                // significant data.
                int len = scanRecord[pos++] & 0xFF;
                if (len == 0) {
                    break;
                }
                int type = scanRecord[pos] & 0xFF;
                int dataLen = len - 1;
                int start = pos + 1;
                if (type == 0x02 || type == 0x03) {
                    parseUuids(scanRecord, start, dataLen, 2, uuids);
                } else if (type == 0x04 || type == 0x05) {
                    parseUuids(scanRecord, start, dataLen, 4, uuids);
                } else if (type == 0x06 || type == 0x07) {
                    parseUuids(scanRecord, start, dataLen, 16, uuids);
                }
                // Skips the type byte and data together, landing on the next length byte.
                pos += len;
            }
        } catch (Exception e) {
            // Truncated data indexes past the end of the array. That exception makes the whole
            // result null rather than a partial list.
            return new ScanRecordUtil(null);
        }
        return new ScanRecordUtil(uuids.isEmpty() ? null : uuids);
    }

    private static void parseUuids(byte[] b, int start, int dataLen, int size, List<ParcelUuid> uuids) {
        // Reads whole UUIDs only; a leftover shorter than size is ignored.
        for (int off = start; off + size <= start + dataLen; off += size) {
            // little-endian in the record: the last byte is the most significant
            StringBuilder hex = new StringBuilder();
            for (int i = size - 1; i >= 0; i--) {
                hex.append(String.format("%02x", b[off + i] & 0xFF));
            }
            String uuid;
            if (size == 16) {
                uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                        + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
            } else {
                // Example: record bytes 0D 18 give hex "180d", so the UUID becomes
                // 0000180d-0000-1000-8000-00805f9b34fb.
                uuid = (size == 2 ? "0000" + hex : hex.toString()) + BASE_UUID_TAIL;
            }
            uuids.add(ParcelUuid.fromString(uuid));
        }
    }
}
