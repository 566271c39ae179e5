/*
 * Checks the IoT scooter's main panel against IotScooterStandIn. It covers connecting and polling
 * battery and temperature, the control buttons changing the scooter's state, the connect time-out,
 * the details screen, and the settings screen's speed limit and NFC switch. setUp resets the
 * static state of App, IoTBluetooth and DevicePanelNewActivity, because that state outlives
 * activities between tests, and makes bindService deliver BleService. Every activity is built
 * through start, which records its controller so tearDown can destroy it. Most checks poll with
 * waitFor because the screens' timers run on real threads.
 */
package com.raltanex.activity;

import static com.raltanex.activity.Screens.idle;
import static com.raltanex.activity.Screens.idleFor;
import static com.raltanex.activity.Screens.text;
import static com.raltanex.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.blankj.utilcode.util.SPUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.greendrivenew.R;
import com.raltanex.app.App;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.host.IotScooterStandIn;
import com.raltanex.services.BleService;
import com.raltanex.util.SharedPreferencesClass;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IotPanelTest {

    private Application app;
    /**
     * JUnit builds the class afresh for each test, so the scooter's state starts over every time.
     */
    private final IotScooterStandIn scooter = new IotScooterStandIn();
    /**
     * Holds every controller built through start, so tearDown can destroy them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // what the splash and the scan leave behind (statics outlive the activities)
        App.AppNameString = app.getString(R.string.strKey);
        // Selects the IoT branch in screens that read App.device_type.
        App.device_type = App.IOT_DEVICE;
        App.LastBleDevice = null;
        App.iot_hardversion = App.iot_firmwareversion = App.ecu_hardversion = App.ecu_firmwareversion = 0;
        IoTBluetooth.sn_number = null;
        // Cleared so that no service from an earlier test is left in the static.
        DevicePanelNewActivity.mBleService = null;
        BleManager.getInstance().init(app);
        // A 16-character key, the length of a 128-bit AES key, is stored in SPUtils before any
        // panel is built.
        SPUtils.getInstance().put("AES_KEY", "0123456789abcdef");
        // the host's part: bindService delivers BleService's binder; as on Android, unbinding is no disconnect
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Screens.bindable(BleService.class);
    }

    @After
    public void tearDown() {
        // ends the screens' timers (real threads) before the next test
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
    }

    @Test
    public void panelConnectsPollsTheScooterAndDrivesIt() {
        // install comes before openPanel. noLinkEndsInTheTimeOutNotice leaves it out to get a
        // panel with no link.
        scooter.install();
        DevicePanelNewActivity panel = openPanel().get();
        // Both the serial number and the first battery reading arrive through the panel's polling
        // of the scooter.
        waitFor(50, () -> IoTBluetooth.sn_number != null && "80%".equals(text(panel, R.id.tv_battery)));
        // The panel's copy of the serial number is compared after trimming.
        assertEquals(scooter.sn, IoTBluetooth.sn_number.trim());
        assertEquals(IotScooterStandIn.NAME, text(panel, R.id.deviceinfos_title));
        // onCreate and onResume both register the panel's receiver: it is there once
        Object receiver = ReflectionHelpers.getField(panel, "mGattUpdateReceiver");
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver == receiver).count());
        assertEquals("35.0", text(panel, R.id.tv_temperature));
        // The battery percent on the 360-step gauge: 80 * 360 / 100 = 288.
        assertEquals(80 * 360 / 100, (int) ReflectionHelpers.getField(panel.findViewById(R.id.progress_battery), "batteryValue"));

        // Changing the scooter's values during the test shows that the panel keeps polling after
        // its first reading.
        scooter.battery = 55;
        scooter.ecuTemp = 41;
        waitFor(50, () -> "55%".equals(text(panel, R.id.tv_battery)) && "41.0".equals(text(panel, R.id.tv_temperature)));
        // The temperature gauge uses the same scale: 41 * 360 / 100 = 14760 / 100, which is 147
        // after integer division.
        assertEquals(41 * 360 / 100, (int) ReflectionHelpers.getField(panel.findViewById(R.id.progress_temperature), "batteryValue"));

        // raltanex's buttons: light, mode, buzzer, speed, setting, lock, cruising, horizontal_alignment, firmware_update
        panel.findViewById(R.id.radiobutton1).performClick();
        // Each button's effect is awaited before the next button is tapped, so the changes are
        // checked one at a time.
        waitFor(50, () -> scooter.light);
        panel.findViewById(R.id.radiobutton6).performClick();
        waitFor(50, () -> scooter.lock);
        panel.findViewById(R.id.radiobutton3).performClick();
        waitFor(50, () -> scooter.alarm);
        // Picks item 2 in the mode dialog; under mask 0x30 the scooter's byte then reads 0x20.
        choose(panel, R.id.radiobutton2, 2);
        waitFor(50, () -> (scooter.rideMode[0] & 0x30) == 0x20);
        choose(panel, R.id.radiobutton4, 1);
        waitFor(50, () -> (scooter.rideMode[0] & 0x04) != 0);
        panel.findViewById(R.id.radiobutton7).performClick();
        waitFor(50, () -> (scooter.rideMode[0] & 0x02) != 0);
        panel.findViewById(R.id.radiobutton8).performClick();
        waitFor(50, () -> (scooter.rideMode[0] & 0x01) != 0);
        // All five ride-mode changes land in one byte: 0x20 | 0x04 | 0x02 | 0x01 = 0x27 in the low
        // six bits.
        assertEquals(0x27, scooter.rideMode[0] & 0x3F);

        // Back starts MainActivity and finishes the panel.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(panel.isFinishing());
    }

    @Test
    public void noLinkEndsInTheTimeOutNotice() {
        // Bluetooth is on but no scooter is installed, so the panel never gets a link.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DevicePanelNewActivity panel = openPanel().get();
        // the panel's 200 ms timer ticks; 150 ticks without a link are its 30 s time-out
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            // Drives the timer by hand with message 1. Allowing up to 200 ticks leaves room past
            // the 150 that make the time-out, and the loop stops as soon as a dialog appears.
            panel.handler.sendEmptyMessage(1);
            idleFor(50);
        }
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.bluetooth_connect_timeout_tips), shadowOf(notice).getMessage().toString());
    }

    @Test
    public void infoIconShowsTheScooterDetails() {
        scooter.install();
        DevicePanelNewActivity panel = openPanel().get();
        waitFor(50, () -> IoTBluetooth.sn_number != null);
        panel.findViewById(R.id.deviceinfos_set).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Built through start, so tearDown destroys it too.
        DeviceDetailActivity details = start(Robolectric.buildActivity(DeviceDetailActivity.class, intent)).get();
        assertEquals(IotScooterStandIn.NAME, text(details, R.id.device_name));
        assertEquals(IotScooterStandIn.MAC, text(details, R.id.device_address));
        // The details screen shows the connection state as "TRUE".
        assertEquals("TRUE", text(details, R.id.connection_state));
        // the version request's id is blanked in AppCMD (hidden), so the versions stay at 0.0
        assertEquals("0.0", text(details, R.id.software_version));
        assertEquals("0.0", text(details, R.id.hardware_version));
    }

    @Test
    public void settingsShowAndWriteSpeedLimitNfcAndUnit() {
        // Set before install so the scooter reports it from its first answer; the NFC box is then
        // shown checked.
        scooter.rideMode[4] = (byte) 0x80;
        scooter.install();
        ActivityController<DevicePanelNewActivity> panel = openPanel();
        waitFor(50, () -> IoTBluetooth.sn_number != null);
        // Written before the settings screen opens, so that screen finds it.
        new SharedPreferencesClass(app).wirte_data("SpeedUnit", "Meiles");
        panel.get().findViewById(R.id.radiobutton5).performClick();
        // Lets the button start the settings screen.
        idleFor(150);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Paused as the panel would be under the settings screen.
        panel.pause();
        DeviceSettingNewActivity settings = start(Robolectric.buildActivity(DeviceSettingNewActivity.class, intent)).get();
        // The limit read from the scooter is 25, shown both in the label and as the slider
        // position.
        assertEquals("25km/h", text(settings, R.id.tv_speed_limit));
        SeekBar slider = settings.findViewById(R.id.seekbar_speed_limit);
        assertEquals(25, slider.getProgress());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.relative_nfc).getVisibility());
        CheckBox nfc = settings.findViewById(R.id.checkBox_NFC);
        assertTrue(nfc.isChecked());
        // Opening the screen sets bit 0 of byte 5 on the scooter.
        waitFor(50, () -> (scooter.rideMode[5] & 0x01) != 0);

        // A drag is played to the listener as it would see one: start, new progress, stop.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(45);
        listener.onStopTrackingTouch(slider);
        // A progress of 45 arrives at the scooter unchanged.
        waitFor(50, () -> scooter.rideMode[3] == 45);
        listener.onStartTrackingTouch(slider);
        slider.setProgress(4);
        listener.onStopTrackingTouch(slider);
        // A progress of 4 reaches the scooter as 10 and the label follows, so any value below 10
        // is raised to 10.
        waitFor(50, () -> scooter.rideMode[3] == 10);
        assertEquals("10km/h", text(settings, R.id.tv_speed_limit));

        // cancelled, the box shows the scooter's setting again, and nothing more is asked
        nfc.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(nfc.isChecked());
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        nfc.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming writes the NFC change into byte 4: under mask 0xC0 it goes from 0x80 to 0x40.
        waitFor(50, () -> (scooter.rideMode[4] & 0xC0) == 0x40);
    }

    private ActivityController<DevicePanelNewActivity> openPanel() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The BleDevice extra carries the scooter's address with an RSSI of -50 and no scan
        // record.
        Intent intent = new Intent(app, DevicePanelNewActivity.class)
                .putExtra("enfore_dfu", false)
                .putExtra("DEVICE_NAME", IotScooterStandIn.NAME)
                .putExtra("DEVICE_ADDRESS", IotScooterStandIn.MAC)
                .putExtra("BleDevice", new BleDevice(adapter.getRemoteDevice(IotScooterStandIn.MAC), -50, null, 0));
        ActivityController<DevicePanelNewActivity> controller =
                start(Robolectric.buildActivity(DevicePanelNewActivity.class, intent));
        // Lets the panel's first posted work run before the test looks at it.
        idleFor(50);
        return controller;
    }

    private <T extends android.app.Activity> ActivityController<T> start(ActivityController<T> controller) {
        // Recorded before setup, so a controller whose setup throws is still destroyed.
        opened.add(controller);
        return controller.setup();
    }

    /** Clicks a panel button that opens a single-choice dialog, picks an item and confirms. */
    private static void choose(DevicePanelNewActivity panel, int button, int item) {
        panel.findViewById(button).performClick();
        idleFor(150);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the item by its zero-based index in the dialog's list.
        shadowOf(dialog).clickOnItem(item);
        // Confirming applies the picked item.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
