/*
 * Fixes the hex-string frame protocol. It checks how BluetoothDataPacket wraps a payload between
 * AA and AC with a length and a checksum, and how hex strings are byte-reversed and converted to
 * and from numbers, bytes and text. It also checks how DevicePanelActivity picks whole frames out
 * of the hex text that arrives in ACTION_DATA_AVAILABLE broadcasts, even when that text is split
 * or mixed with noise.
 */
package com.raltanex.util;

import static com.raltanex.activity.Screens.idle;
import static com.raltanex.activity.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.greendrivenew.R;
import com.raltanex.activity.DevicePanelActivity;
import com.raltanex.activity.Screens;
import com.raltanex.bluetooth.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OldProtocolRulesTest {

    @Test
    public void packGivesTheRepliesTheCodeWaitsFor() {
        // Frame layout: AA, payload length in bytes, payload, checksum, AC. The checksum covers
        // the payload only: 01+31+01 = 0x33, whose one's complement is 0xCC; the length byte 03 is
        // not summed.
        assertEquals("AA03013101CCAC", BluetoothDataPacket.Pack("01 31 01"));
        assertEquals("AA03013201CBAC", BluetoothDataPacket.Pack("013201"));
        assertEquals("AA03011801E5AC", BluetoothDataPacket.Pack("01 18 01"));
        // Spaces between the bytes, single or doubled, are dropped before counting and summing.
        assertEquals("AA03011901E4AC", BluetoothDataPacket.Pack("01  19  01"));
        assertEquals("AA0301A50158AC", BluetoothDataPacket.Pack("01 A5 01"));
        // one's complement of the sum, whose carry falls away
        assertEquals("AA03FFFFFF02AC", BluetoothDataPacket.Pack("FF FF FF"));
        // Pack_F0 frames the given bytes behind 01 F0 02: 01+F0+02+37+14 = 0x13E, whose low byte
        // 3E complements to C1, and the length becomes 05.
        assertEquals("AA0501F0023714C1AC", BluetoothDataPacket.Pack_F0("37 14"));
    }

    @Test
    public void reverseHexStringSwapsTheByteOrder() {
        // Byte order is reversed, not digit order: 40 E2 01 00 becomes 00 01 E2 40, which
        // hexStringToAlgorism reads as 123456.
        assertEquals("0001E240", BluetoothDataPacket.reverseHexString("40E20100"));
        assertEquals("1047", BluetoothDataPacket.reverseHexString("4710"));
        assertEquals("", BluetoothDataPacket.reverseHexString(""));
    }

    @Test
    public void hexHelpersConvertBothWays() {
        assertEquals("05", DigitalTrans.algorismToHEXString(5));
        // Output is padded to an even number of digits, so that every byte has two: 5 gives 05,
        // and 0x123 gives 0123.
        assertEquals("0123", DigitalTrans.algorismToHEXString(0x123));
        assertEquals(123456, DigitalTrans.hexStringToAlgorism("0001E240"));
        // The result is a signed int, so eight F digits wrap to -1 rather than 4294967295.
        assertEquals(-1, DigitalTrans.hexStringToAlgorism("FFFFFFFF"));
        assertArrayEquals(new byte[]{0x00, (byte) 0xF8, 0x7F}, DigitalTrans.hex2byte("00F87F"));
        assertEquals("00F87F", DigitalTrans.bytes2HexString(new byte[]{0x00, (byte) 0xF8, 0x7F}));
        assertEquals("534E", DigitalTrans.string2HexString("SN"));
    }

    @Test
    public void panelFramesNotificationsFromAaToAc() {
        Application app = RuntimeEnvironment.getApplication();
        Screens.bindable(BluetoothLeService.class);
        ActivityController<DevicePanelActivity> controller = Robolectric.buildActivity(DevicePanelActivity.class,
                new Intent(app, DevicePanelActivity.class).putExtra("DEVICE_ADDRESS", "C4:7F:51:00:FF:E1")).setup();
        Activity panel = controller.get();
        // the poll reply: speed, mileage, battery, temperature, error
        String reply = BluetoothDataPacket.Pack("01F001 02 4710 04 40E20100 01 55 02 FD00 01 00");
        // noise before AA, a frame cut over two notifications
        notify(app, "00FF" + reply.substring(0, 10));
        // This second half completes the frame begun in the first notification, so the panel has
        // to keep the partial frame between broadcasts; the battery byte 0x55 = 85 then shows as
        // 85%.
        notify(app, reply.substring(10));
        assertEquals("85%", text(panel, R.id.tv_battery));
        // a frame whose end is not AC is dropped whole; the next one in the same notification counts
        String other = BluetoothDataPacket.Pack("01F001 02 0000 04 00000000 01 32 02 0000 01 00");
        // The first frame's closing AC is replaced by 00, so that frame must be thrown away; the
        // frame behind it carries battery 0x32 = 50, which replaces 85%.
        notify(app, reply.substring(0, reply.length() - 2) + "00" + other);
        assertEquals("50%", text(panel, R.id.tv_battery));
        controller.destroy();
    }

    /**
     * Each fake notification goes out as a broadcast with the hex text in EXTRA_DATA; the
     * assertion after it can only see the result once idle has let the queued broadcast be
     * delivered on the main looper.
     */
    private static void notify(Application app, String hex) {
        app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).putExtra(BluetoothLeService.EXTRA_DATA, hex));
        idle();
    }
}
