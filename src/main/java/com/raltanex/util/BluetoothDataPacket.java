package com.raltanex.util;

/**
 * Packets of the older controller: AA LEN payload CS AC, upper-case hex,
 * LEN = payload bytes, CS = one's complement of the payload sum.
 */
public class BluetoothDataPacket {

    public static String Pack(String payload) {
        byte[] b = DigitalTrans.hex2byte(payload.replaceAll("\\s", ""));
        int sum = 0;
        for (byte x : b) {
            sum += x & 0xFF;
        }
        return "AA" + String.format("%02X", b.length) + DigitalTrans.bytes2HexString(b)
                + String.format("%02X", ~sum & 0xFF) + "AC";
    }

    // Pack_F0 wraps the typed register ids as a multi-register read "01 F0 <count> <ids>".
    public static String Pack_F0(String ids) {
        String s = ids.replaceAll("\\s", "");
        return Pack("01F0" + String.format("%02X", s.length() / 2) + s);
    }

    /** Reverses the byte order (pairs of hex digits). */
    public static String reverseHexString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
