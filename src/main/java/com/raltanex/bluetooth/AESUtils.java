package com.raltanex.bluetooth;

import com.raltanex.util.AesEntryDetry;
import com.raltanex.util.DigitalTrans;

/**
 * AES on hex strings (one 16-byte block, 32 hex digits), with the key of AesEntryDetry.
 */
public class AESUtils {

    public static String encrypt(String hex) throws Exception {
        return DigitalTrans.bytes2HexString(AesEntryDetry.encrypt(DigitalTrans.hex2byte(hex)));
    }

    public static String decrypt(String hex) throws Exception {
        return DigitalTrans.bytes2HexString(AesEntryDetry.decrypt(DigitalTrans.hex2byte(hex)));
    }
}
