/*
 * Robolectric tests for the firmware update screen, run against the server started in setUp. The
 * scooter's versions are set as static App fields before the screen opens; the screen reads them
 * to choose what the server offers and writes its offers to versionList. The second test drives
 * the screen with broadcasts: write-success packets move the progress gauge, and encrypted data
 * frames deliver refusals. open stores the controller in screen so tearDown can destroy it.
 * tearDown restarts the server and zeroes the static versions for the tests that follow.
 */
package com.raltanex.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.raltanex.activity.Screens.idle;
import static com.raltanex.activity.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.greendrivenew.R;
import com.raltanex.app.App;
import com.raltanex.app.AppCMD;
import com.raltanex.host.VendorServerStandIn;
import com.raltanex.util.AesEntryDetry;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.UpdateVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IotFirmwareRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DeviceFirmwareUpdateNewActivity> screen;

    @Before
    public void setUp() throws Exception {
        // tearDown starts it again because the first test stops it partway.
        VendorServerStandIn.start();
        // Storage consent and permissions are already in place when the screen opens.
        new SharedPreferencesClass(app).wirte_data("StoreAccess", "Yes");
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // the scooter: product 2, IoT hardware 3 with firmware 4, ECU hardware 5 with firmware 6
        App.product_id = 2;
        App.iot_hardversion = 3;
        App.iot_firmwareversion = 4;
        App.ecu_hardversion = 5;
        App.ecu_firmwareversion = 6;
    }

    @After
    public void tearDown() throws Exception {
        screen.pause().stop().destroy();
        VendorServerStandIn.start();
        App.product_id = App.iot_hardversion = App.iot_firmwareversion = App.ecu_hardversion = App.ecu_firmwareversion = 0;
    }

    @Test
    @Config(qualifiers = "zh")
    public void listsOnlyNewerVersionsWithUrlsAndNotesInTheAppLanguage() throws Exception {
        // the server offers IoT 5 (newer) and ECU 6 (the scooter's own)
        DeviceFirmwareUpdateNewActivity fw = open();
        // Polls up to 100 times with 50 ms waits for the first entry, then waits 500 ms more so
        // that any second entry would have arrived.
        for (int i = 0; i < 100 && fw.versionList.size() < 1; i++) {
            pause(50);
        }
        pause(500);
        assertEquals(1, fw.versionList.size());
        UpdateVersion iot = fw.versionList.get(0);
        // Type 0 is the IoT entry. ECU 6 is not newer than the scooter's 6, so it is left out.
        assertEquals(0, iot.type);
        assertEquals("Bluetooth V3.5", iot.sversion);
        // The path is product 2, IoT hardware 3, version 5.
        assertEquals("http://firmware.example:8800/app/firmware/2/3/5/app_dfu_package.zip", iot.url);
        // The note is in Chinese because of the zh qualifier.
        assertEquals("蓝牙模块固件 5：更省电。", iot.desc);

        // server unreachable: no list, the screen stays
        screen.pause().stop().destroy();
        // start().stop() leaves the server down, so the version request fails.
        VendorServerStandIn.start().stop();
        fw = open();
        pause(1000);
        assertEquals(0, fw.versionList.size());
        assertFalse(fw.isFinishing());
    }

    @Test
    public void ecuPacketsMoveTheGaugeAndRefusedHandshakesShowTheNotice() throws Exception {
        SPUtils.getInstance().put("AES_KEY", "0123456789abcdef");
        // The key must be set before AppCMD.init, and the frames below are encrypted with
        // AesEntryDetry.
        AppCMD.init();
        DeviceFirmwareUpdateNewActivity fw = open();
        // before an ECU update (and during Nordic's DFU) written packets do not count
        app.sendBroadcast(written(7, 17));
        // A sleep of 0 followed by idle lets the broadcast reach the screen.
        pause(0);
        assertEquals(0, gauge(fw));

        // manual ECU version 6 comes from <product>/<ECU hardware>/6/ecu.bin
        for (int i = 0; i < 6; i++) {
            fw.findViewById(R.id.device_update_logo).performClick();
        }
        Dialog manual = ShadowDialog.getLatestDialog();
        manual.findViewById(R.id.rbECUUpdate).performClick();
        ((TextView) manual.findViewById(R.id.etVersion)).setText("6");
        manual.findViewById(R.id.btnConfirm).performClick();
        // oadBytes is read by reflection and stays null until the download has loaded.
        waitFor(() -> ReflectionHelpers.getField(fw, "oadBytes") != null);
        // The ecu.bin saved in the files directory must match, byte for byte, the server's file
        // for product 2, ECU hardware 5, version 6.
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/data/app/firmware/2/5/6/ecu.bin").toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), "ecu.bin").toPath()));
        app.sendBroadcast(written(7, 17));
        pause(0);
        // Integer steps: 7*100/17 = 41, then 41*360 = 14760, then /100 = 147.
        assertEquals(7 * 100 / 17 * 360 / 100, gauge(fw));

        // the scooter refuses the ECU request, the file size, an IoT data block: each time the notice
        for (int cmd : new int[]{0x90, 0x91, 0x81}) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            byte[] frame = new byte[16];
            frame[0] = 0x16;
            frame[1] = 0x5A;
            frame[2] = (byte) cmd;
            frame[3] = 1;
            app.sendBroadcast(new Intent("ACTION_DATA_AVAILABLE").putExtra("EXTRA_DATA", AesEntryDetry.encrypt(frame)));
            pause(0);
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            // Each refusal opens a new dialog with the reject text and sets OAD_State back to 0.
            assertNotSame(before, notice);
            assertEquals(fw.getString(R.string.oad_reject_content), String.valueOf(shadowOf(notice).getMessage()));
            assertEquals(0, (int) ReflectionHelpers.getField(fw, "OAD_State"));
        }
    }

    private DeviceFirmwareUpdateNewActivity open() {
        Intent intent = new Intent(app, DeviceFirmwareUpdateNewActivity.class).putExtra("Activity", "DevicePanelNewActivity");
        screen = Robolectric.buildActivity(DeviceFirmwareUpdateNewActivity.class, intent).setup();
        return screen.get();
    }

    private static Intent written(int index, int total) {
        return new Intent("ACTION_WRITE_SUCCESS").putExtra("EXTRA_DATA_PACK_INDEX", index).putExtra("EXTRA_DATA_PACK_TOTAL", total);
    }

    private static int gauge(DeviceFirmwareUpdateNewActivity fw) {
        // The progress view's batteryValue field is read by reflection.
        return ReflectionHelpers.getField(fw.findViewById(R.id.device_update_progress), "batteryValue");
    }

    private static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle();
    }
}
