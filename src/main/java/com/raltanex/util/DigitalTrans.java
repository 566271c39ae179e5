package com.raltanex.util;

/**
 * Conversions between numbers, hex strings and bytes. Hex output is upper-case.
 */
public class DigitalTrans {

    /** int -> upper-case hex, zero-padded to an even number of digits. */
    public static String algorismToHEXString(int algorism) {
        String hex = Integer.toHexString(algorism).toUpperCase();
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        return hex;
    }

    /** Unsigned hex -> int (8-digit values above 7FFFFFFF wrap). */
    public static int hexStringToAlgorism(String hex) {
        return (int) Long.parseLong(hex.trim(), 16);
    }

    public static byte[] hex2byte(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static byte[] hexString2Bytes(String hex) {
        return hex2byte(hex);
    }

    public static String bytes2HexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /** ASCII text -> hex of its bytes. */
    public static String string2HexString(String s) {
        return bytes2HexString(s.getBytes());
    }
}
