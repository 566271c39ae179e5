/*
 * Thin wrappers over DigitalTrans for hex conversion, plus big-endian packing of 2- and 4-byte
 * values; for example, bytes 01 02 at offset 0 give 258.
 */
package com.raltanex.util;

import java.util.Arrays;

/**
 * Byte helpers for the IoT protocol. Multi-byte values are big-endian (high byte first).
 */
public class AESUtils {

    public static String BytetohexString(byte[] b) {
        return DigitalTrans.bytes2HexString(b);
    }

    /**
     * Gives the hex of the first len bytes; a len beyond the array pads with zero bytes through
     * Arrays.copyOf.
     */
    public static String bytesToHexString(byte[] b, int len) {
        return DigitalTrans.bytes2HexString(Arrays.copyOf(b, len));
    }

    public static byte[] hexToByteArray(String hex) {
        return DigitalTrans.hex2byte(hex);
    }

    public static int bytes2int(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    /**
     * Casting to long before the shift keeps a high byte such as 0xFF from making the result
     * negative.
     */
    public static long bytesToLong(byte[] b, int offset) {
        return ((long) (b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
                | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    /**
     * Keeps only the low 32 bits.
     */
    public static byte[] longToByte4(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] intToByte4(int value) {
        // The int widens with its sign, but only the low four bytes are written, so -1 gives FF FF
        // FF FF.
        return longToByte4(value);
    }
}
