/*
 * Tests the older controller's firmware path. A DevicePanelActivity, connected to
 * OldControllerStandIn through BluetoothLeService, opens DeviceFirmwareUpdateActivity, whose
 * version list comes from VendorServerStandIn. setUp builds that panel for each test and waits
 * until the service has read the software revision. The tests check which versions are listed from
 * the panel and from the console, the no-network notice, a firmware sent by Ymodem after two
 * command frames, and a device that refuses the update. App.device_type is static, so tearDown
 * puts it back.
 */
package com.raltanex.activity;

import static com.raltanex.activity.Screens.idle;
import static com.raltanex.activity.Screens.idleFor;
import static com.raltanex.activity.Screens.text;
import static com.raltanex.activity.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.greendrivenew.R;
import com.raltanex.app.App;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.host.OldControllerStandIn;
import com.raltanex.util.DigitalTrans;
import com.raltanex.host.VendorServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OldFirmwareUpdateTest {

    private Application app;
    private OldControllerStandIn controller;
    private BluetoothLeService service;
    private ActivityController<DevicePanelActivity> panel;

    @Before
    public void setUp() throws Exception {
        VendorServerStandIn.start();
        app = RuntimeEnvironment.getApplication();
        controller = new OldControllerStandIn();
        controller.install();
        // bindable returns the service instance, which is polled below for SoftwareRevision.
        service = Screens.bindable(BluetoothLeService.class);
        App.device_type = App.OLD_DEVICE; // what DeviceScanActivity sets for an ffe0 device
        panel = Robolectric.buildActivity(DevicePanelActivity.class, Screens.oldPanelIntent()).setup();
        // Waits until SoftwareRevision has been read, so the firmware screen has a version to
        // show.
        waitFor(() -> service.SoftwareRevision != null);
    }

    @After
    public void tearDown() {
        // Reset so that OLD_DEVICE does not carry over into other tests.
        App.device_type = 0;
    }

    @Test
    public void listsVersionsOfTheHardwareAndAllFromTheConsole() throws Exception {
        DeviceFirmwareUpdateActivity fw = openFromPanel();
        assertEquals("H1.0", text(fw, R.id.tv_fw_h));
        assertEquals("S1.0", text(fw, R.id.tv_fw_s));
        // Opened from the panel, the list holds only versions for hardware H1.0, newest first.
        assertEquals(List.of("H1.0 / S2.0", "H1.0 / S1.0"), versions(fw));

        // four taps on the wheel open the console, whose firmware button shows every version
        for (int i = 0; i < 4; i++) {
            panel.get().findViewById(R.id.deviceinfo_image_three).performClick();
        }
        // The fourth tap starts DeviceControlActivity.
        DeviceControlActivity console = Robolectric.buildActivity(DeviceControlActivity.class, nextStarted()).setup().get();
        console.findViewById(R.id.tx_button_firmware).performClick();
        Intent intent = nextStarted();
        // The console names itself as the caller in the "Activity" extra.
        assertEquals("DeviceControlActivity", intent.getStringExtra("Activity"));
        DeviceFirmwareUpdateActivity all = Robolectric.buildActivity(DeviceFirmwareUpdateActivity.class, intent).setup().get();
        // Opened from the console, the list also holds the H2.0 version.
        assertEquals(List.of("H2.0 / S2.0", "H1.0 / S2.0", "H1.0 / S1.0"), versions(all));
    }

    @Test
    public void withoutNetworkTheScreenSaysSo() throws Exception {
        // Leaves no active network at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        openFromPanel();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network connection failed", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void updateSendsTheFileByYmodem() throws Exception {
        DeviceFirmwareUpdateActivity fw = openFromPanel();
        // Waits for the list before its first row is picked.
        versions(fw);
        pickAndConfirm(fw); // S2.0, controller_v2.bin, 390 bytes
        // Up to 100 rounds. Each round sleeps 20 ms so other threads can run, then advances the
        // main looper by 250 ms.
        for (int i = 0; i < 100 && !controller.firmwareReceived; i++) {
            Thread.sleep(20);
            idleFor(250); // the receiver repeats its C each second
        }
        String notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The notice ends with the elapsed seconds after "\n\r".
        assertTrue(notice, notice.matches("Firmware updated successfully\n\r\\d+s"));
        // The image the controller received equals the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/host/data/beibaoshi/files/controller_v2.bin")),
                controller.receivedImage());
        assertEquals("MaBoardAES_x.bin", controller.fileName);
        // 03 A5 01, then 03 A6 30 0C with the serial number read from the device, then block 0
        assertTrue(String.join(",", controller.frames).contains("AA0303A50156AC,AA1103A6300C"
                + DigitalTrans.string2HexString("SN0123456789") + "016BAC,0100FF"));
        // block 0, four 128-byte blocks (the last padded), EOT, the closing block 0
        List<String> blocks = new ArrayList<>();
        // Frames starting with AA are commands. The rest are Ymodem frames, kept by their first
        // three bytes in hex.
        for (String frame : controller.frames) {
            if (!frame.startsWith("AA")) {
                // min keeps the 2-character EOT frame "04" whole.
                blocks.add(frame.substring(0, Math.min(6, frame.length())));
            }
        }
        // Each header is 01, then the block number, then its complement. The 390 bytes need four
        // 128-byte blocks (3 × 128 = 384 leaves 6), followed by 04 and a closing block 0.
        assertEquals(List.of("0100FF", "0101FE", "0102FD", "0103FC", "0104FB", "04", "0100FF"), blocks);
        // The last frame is block 0 filled with zeros, which ends the batch.
        assertTrue(controller.frames.get(controller.frames.size() - 1).matches("0100FF0+"));
    }

    @Test
    public void aRefusingDeviceGetsItsNotice() throws Exception {
        // Set before opening, so the controller refuses when it is asked.
        controller.refuseFirmware = true;
        DeviceFirmwareUpdateActivity fw = openFromPanel();
        versions(fw);
        pickAndConfirm(fw);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The device cannot execute this action", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK on the notice closes the update screen.
        assertTrue(fw.isFinishing());
        assertEquals(0, controller.receivedImage().length);
    }

    /** The panel's firmware button, as a user taps it; the panel pauses under the new screen. */
    private DeviceFirmwareUpdateActivity openFromPanel() {
        // radiobutton5 is the panel's firmware button.
        panel.get().findViewById(R.id.radiobutton5).performClick();
        idleFor(200);
        Intent intent = nextStarted();
        assertEquals(DeviceFirmwareUpdateActivity.class.getName(), intent.getComponent().getClassName());
        // Paused as the panel would be under the new screen.
        panel.pause();
        return Robolectric.buildActivity(DeviceFirmwareUpdateActivity.class, intent).setup().get();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The versions the list shows, once the server has answered. */
    private static List<String> versions(DeviceFirmwareUpdateActivity fw) {
        ListView list = fw.findViewById(R.id.device_update_listview);
        // At least one laid-out row shows that the server has answered.
        waitFor(() -> list.getChildCount() > 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter, so rows that are not laid out are counted too.
            View row = list.getAdapter().getView(i, null, list);
            shown.add(text(row, R.id.tv_sversion));
        }
        return shown;
    }

    private static void pickAndConfirm(DeviceFirmwareUpdateActivity fw) {
        ListView list = fw.findViewById(R.id.device_update_listview);
        // Row 0 is the newest version, S2.0.
        list.getChildAt(0).findViewById(R.id.btn_update_fw).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the click
        // the click returns at once: the download runs off the main thread
        assertEquals("NULL", ReflectionHelpers.getField(fw, "OAD_State"));
        // Waits for the background download to move OAD_State off "NULL".
        waitFor(() -> !"NULL".equals(ReflectionHelpers.getField(fw, "OAD_State")));
        // Runs what the download posted to the main thread.
        idle();
    }
}
