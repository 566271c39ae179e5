package com.raltanex.bluetooth;

import static org.junit.Assert.assertEquals;

import com.raltanex.util.DigitalTrans;
import com.raltanex.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OADDataManagerTest {

    // expected CRCs: CRC-16/XMODEM of the 128 data bytes, worked out apart from the app (Python binascii.crc_hqx)
    @Test
    public void framesCarryHeaderPaddedDataAndCrc() {
        String first = DigitalTrans.bytes2HexString(OADDataManager.getFirstFrame("MaBoardAES_x.bin", "390", 133));
        assertEquals("0100FF" + DigitalTrans.string2HexString("MaBoardAES_x.bin") + "00" + "333930" + "00"
                + zeros(128 - 21) + "C16E", first);

        String block = DigitalTrans.bytes2HexString(OADDataManager.getBatchFrame(new byte[]{1, 2, 3, 4, 5}, (byte) 4));
        assertEquals("0104FB" + "0102030405" + "1A".repeat(123) + "1105", block);
        // block numbers wrap after 255
        assertEquals("01FF00", DigitalTrans.bytes2HexString(OADDataManager.getBatchFrame(new byte[128], (byte) 255)).substring(0, 6));

        byte[] last = new byte[133];
        last[50] = 7;
        OADDataManager.lastFrame(last, 133);
        assertEquals("0100FF" + zeros(128) + "0000", DigitalTrans.bytes2HexString(last));
    }

    // the screen sends pages 0..oadBytesPage, oadBytesPage = (length - 1) / 128, each page taken from
    // Util.getStrList(hex of the file, 256): there must be exactly that many, the last one short
    @Test
    public void fileSplitsIntoTheBlocksTheScreenCounts() {
        for (int length : new int[]{1, 128, 129, 256, 390}) {
            List<String> pages = Util.getStrList(DigitalTrans.bytes2HexString(new byte[length]), 256);
            assertEquals((length - 1) / 128 + 1, pages.size());
            String lastPage = pages.get(pages.size() - 1);
            assertEquals((length - 1) % 128 + 1, lastPage.length() / 2);
            byte[] frame = OADDataManager.getBatchFrame(DigitalTrans.hex2byte(lastPage), (byte) pages.size());
            assertEquals(length % 128 == 0 ? 0 : 0x1A, frame[3 + 127]);
        }
    }

    private static String zeros(int bytes) {
        return "00".repeat(bytes);
    }
}
