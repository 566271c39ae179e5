package com.raltanex.util;

/**
 * IoT frame as 32 hex digits: 165A CMD LEN DATA[8] TOKEN[4].
 */
public class BluetoothPacket {

    public static String Pack(String cmd, String arg, String token) {
        StringBuilder data = new StringBuilder(arg);
        while (data.length() < 16) {
            data.append('0');
        }
        return ("165A" + cmd + String.format("%02X", arg.length() / 2) + data
                + (token == null ? "00000000" : token)).toUpperCase();
    }
}
