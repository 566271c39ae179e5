/*
 * Pins the rules of the encrypted command protocol to fixed examples. It checks which code each
 * prepared AppCMD bean puts into its frame, and how one 16-byte block is AES-encrypted with the
 * key kept in preferences and decrypted again. It checks how the eight-byte ride-mode block is
 * unpacked into ScooterParas fields and packed back. It also checks that GPS replies without a fix
 * leave App's stored position alone. Each test starts from the key written in setUp and from beans
 * that AppCMD.init has just built.
 */
package com.raltanex.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.SPUtils;
import com.raltanex.app.App;
import com.raltanex.app.AppCMD;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.services.ScooterParas;
import com.raltanex.util.AESUtils;
import com.raltanex.util.AesEntryDetry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IotProtocolRulesTest {

    @Before
    public void setUp() {
        // The key is 16 ASCII characters, a 128-bit AES key; the encryption test checks that
        // AesEntryDetry.AES_KEY holds these same characters.
        SPUtils.getInstance().put("AES_KEY", "0123456789abcdef");
        AppCMD.init();
    }

    @Test
    public void emptyBeansBuildTheirFrameFromTheId() {
        // A bean with no payload gets a 16-byte frame that is zero except for its first three
        // bytes; the third byte is the bean's own code (0x26 here), which is the byte the
        // following lines compare for other beans.
        assertArrayEquals(AESUtils.hexToByteArray("165A2600000000000000000000000000"), AppCMD.vehicleInfo1CMDBean.getCmd());
        assertEquals(0x27, AppCMD.vehicleInfo2CMDBean.getCmd()[2]);
        // Codes above 0x7F are compared through a (byte) cast because getCmd returns signed bytes:
        // 0xC1 is 193 and reads back as 193 - 256 = -63.
        assertEquals((byte) 0xC1, AppCMD.snCMDBean.getCmd()[2]);
        assertEquals((byte) 0xC2, AppCMD.sn2CMDBean.getCmd()[2]);
        assertEquals(0x35, AppCMD.rideModeCMDBean.getCmd()[2]);
        assertEquals((byte) 0x90, AppCMD.upgradeECUCMDBean.getCmd()[2]);
        assertEquals(0x46, AppCMD.getCMDBean("lock_on").getCmd()[2]);
        // an unknown (here the blanked) id gives code 0; a given frame is kept as it is
        assertEquals(0, AppCMD.batInfo2CMDBean.getCmd()[2]);
        // assertSame rather than assertArrayEquals: the token bean must hand out the GET_TOKEN_BUF
        // array itself, so a write into either one shows in both.
        assertSame(AppCMD.GET_TOKEN_BUF, AppCMD.tokenCMDBean.getCmd());
    }

    @Test
    public void aesEncryptsOneBlockWithThePreferenceKeyAndDecryptsItBack() throws Exception {
        assertEquals("0123456789abcdef", new String(AesEntryDetry.AES_KEY));
        // A single 16-byte block; the sealed result checked below is again 16 bytes (32 hex
        // digits), so no padding block is added.
        byte[] frame = AESUtils.hexToByteArray("165A0100000000000000000000000000");
        byte[] sealed = AesEntryDetry.encrypt(frame);
        // A fixed ciphertext for this key and this frame; any change in how the key is read, in
        // the cipher mode or in byte order breaks this comparison.
        assertEquals("350AC673ACB2E9620736342AB3DDD638", AESUtils.BytetohexString(sealed));
        assertArrayEquals(frame, AesEntryDetry.decrypt(sealed));
        // a longer command: only its first 16 bytes are encrypted
        byte[] longer = Arrays.copyOf(frame, 20);
        // The 20-byte input gives exactly the same 16 bytes, with nothing produced for bytes 16 to
        // 19.
        assertArrayEquals(sealed, AesEntryDetry.encrypt(longer));
    }

    @Test
    public void rideModeBlockParsesAndPacksBackBitForBit() {
        ScooterParas paras = new ScooterParas();
        // The fourth byte is speedlimit as a plain number (35 in, 35 out); the flags, ride_mode
        // and nfc_enable come from bits of the first, fifth and sixth bytes, since the remaining
        // bytes here are zero.
        paras.update_para(new byte[]{0x67, 0, 0, 35, (byte) 0xB9, 0x01, 0, 0});
        assertTrue(paras.noskate_start_enable && paras.cruise_enable && paras.three_gear_enable);
        assertTrue(paras.rearlight_alwayon_enable && paras.miles_enable);
        assertTrue(paras.standstick_alarm_enable && paras.always_power_on_eanble);
        assertTrue(paras.audio_auto_play_enable && paras.auto_lamp_enable);
        assertEquals(2, paras.ride_mode);
        assertEquals(35, paras.speedlimit);
        assertEquals(2, paras.nfc_enable);

        paras.UpdateRidemodeBean();
        // Packing is not an exact inverse of parsing: it sets the top bit of the first byte, so
        // 0x67 comes back as 0xE7, while the other seven bytes match the input.
        assertArrayEquals(new byte[]{(byte) 0xE7, 0, 0, 35, (byte) 0xB9, 0x01, 0, 0}, paras.ridecmdbyte);

        paras.ride_mode = 1;
        paras.cruise_enable = false;
        paras.nfc_enable = 1;
        paras.miles_enable = false;
        paras.speedlimit = 10;
        paras.UpdateRidemodeBean();
        // With ride_mode 1, cruise and miles off, nfc_enable 1 and speedlimit 10, the first byte
        // drops from 0xE7 to 0xD5, the fifth from 0xB9 to 0x79 and the sixth from 0x01 to 0.
        assertArrayEquals(new byte[]{(byte) 0xD5, 0, 0, 10, 0x79, 0, 0, 0}, paras.ridecmdbyte);

        // The fields checked here take their values from this new block alone, not from the
        // settings made above; both top bits set in the fifth byte (0xC0) read as nfc_enable 0.
        paras.update_para(new byte[]{0, 0, 0, 0, (byte) 0xC0, 0, 0, 0});
        assertEquals(0, paras.nfc_enable);
        assertFalse(paras.miles_enable || paras.noskate_start_enable);
        assertEquals(0, paras.ride_mode);
    }

    @Test
    public void gpsRepliesWithoutAFixKeepTheLastPosition() throws Exception {
        // The position is set before the replies arrive; afterwards both values must be unchanged
        // to the last digit, hence the delta of 0.
        App.latitude = 59.9;
        App.lontitude = 10.7;
        IoTBluetooth link = new IoTBluetooth();
        // no fix: the coordinate bytes are null-filled or blank
        link.dataUnsolveProcess(AesEntryDetry.encrypt(AESUtils.hexToByteArray("165A2310000000000000000000000000")));
        link.dataUnsolveProcess(AesEntryDetry.encrypt(AESUtils.hexToByteArray("165A240A202020202020202020200000")));
        assertEquals(59.9, App.latitude, 0);
        assertEquals(10.7, App.lontitude, 0);
    }
}
