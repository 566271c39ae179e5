/*
 * Encrypts or decrypts exactly one 16-byte block with the static AES_KEY, which setAesKey must
 * fill before any call.
 */
package com.raltanex.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB, no padding) on the 16-byte frames of the IoT protocol.
 */
public class AesEntryDetry {

    /**
     * Shared by every caller. Cipher.init throws unless it is 16, 24 or 32 bytes long.
     */
    public static byte[] AES_KEY;

    public static void setAesKey(byte[] key) {
        AES_KEY = key;
    }

    public static byte[] encrypt(byte[] data) throws Exception {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    public static byte[] decrypt(byte[] data) throws Exception {
        return crypt(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(AES_KEY, "AES"));
        // Only the first 16 bytes are processed. Extra input is ignored, and shorter input throws.
        return cipher.doFinal(data, 0, 16);
    }
}
