package com.raltanex.bluetooth;

/**
 * YMODEM frames of 133 bytes: SOH, block number, its complement, 128 data bytes, CRC-16 (high byte first).
 */
public class OADDataManager {

    private static final byte SOH = 0x01;
    private static final int DATA_LEN = 128;

    /** Block 0: file name NUL size NUL, zero-filled. */
    public static byte[] getFirstFrame(String fileName, String fileSize, int len) {
        byte[] frame = new byte[len];
        frame[0] = SOH;
        frame[1] = 0x00;
        frame[2] = (byte) 0xFF;
        byte[] name = fileName.getBytes();
        byte[] size = fileSize.getBytes();
        System.arraycopy(name, 0, frame, 3, name.length);
        System.arraycopy(size, 0, frame, 3 + name.length + 1, size.length);
        putCrc(frame);
        return frame;
    }

    /** A data block; a short page is padded with 0x1A. */
    public static byte[] getBatchFrame(byte[] page, byte blockNo) {
        byte[] frame = new byte[3 + DATA_LEN + 2];
        frame[0] = SOH;
        frame[1] = blockNo;
        frame[2] = (byte) ~blockNo;
        for (int i = 0; i < DATA_LEN; i++) {
            frame[3 + i] = i < page.length ? page[i] : 0x1A;
        }
        putCrc(frame);
        return frame;
    }

    /** The empty block 0 that ends the session. */
    public static void lastFrame(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            buf[i] = 0;
        }
        buf[0] = SOH;
        buf[1] = 0x00;
        buf[2] = (byte) 0xFF;
        putCrc(buf);
    }

    private static void putCrc(byte[] frame) {
        int crc = crc16(frame, 3, DATA_LEN);
        frame[3 + DATA_LEN] = (byte) (crc >> 8);
        frame[3 + DATA_LEN + 1] = (byte) crc;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial value 0. */
    private static int crc16(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
