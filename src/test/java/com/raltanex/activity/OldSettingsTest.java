/*
 * Robolectric tests of the older panel's settings, hub, calibration and colour screens against an
 * OldControllerStandIn, checking the registers the device holds, the frames it records and the
 * dialogs shown. stack works as a back stack: open clicks a view, moves the clock 150 ms and
 * builds the started screen over the paused top, and back pops and destroys the top and resumes
 * the one below. drag replays a finger gesture on a SeekBar through its listener. confirm checks
 * the newest AlertDialog's message and presses its positive button. Moving the clock with idleFor
 * decides when timed steps such as calibration progress run.
 */
package com.raltanex.activity;

import static com.raltanex.activity.Screens.idleFor;
import static com.raltanex.activity.Screens.text;
import static com.raltanex.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.greendrivenew.R;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.host.OldControllerStandIn;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.SharedPreferencesClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class OldSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final OldControllerStandIn device = new OldControllerStandIn();
    /**
     * The same preferences the screens read, so a value written here or by a screen is seen by
     * both.
     */
    private final SharedPreferencesClass sp = new SharedPreferencesClass(app);
    // the screens shown, the top one last
    private final List<ActivityController<?>> stack = new ArrayList<>();
    /**
     * Set by openPanel, which each test calls first.
     */
    private DevicePanelActivity panel;

    @After
    public void tearDown() {
        // Reverse order destroys child screens before the panel.
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).destroy();
        }
    }

    private void openPanel() {
        ActivityController<DevicePanelActivity> controller = Screens.openOldPanel(device);
        stack.add(controller);
        panel = controller.get();
    }

    // clicks the view and shows the screen it starts over the paused one below, as the system would
    private <T extends Activity> T open(View button, Class<T> type) {
        button.performClick();
        // The 150 ms lets a start posted with a short delay happen before the intent is taken; if
        // nothing started, the intent is null and the next line fails.
        idleFor(150);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        stack.get(stack.size() - 1).pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        return controller.get();
    }

    // the top screen has finished: it goes, the one below comes back
    private void back() {
        // The top is paused before it is destroyed; back needs at least two screens on the stack.
        stack.remove(stack.size() - 1).pause().destroy();
        stack.get(stack.size() - 1).resume();
    }

    private int register(int id) {
        return device.registers.get(id)[0];
    }

    // a finger drags the slider to progress and lifts
    private static void drag(SeekBar bar, int progress) {
        // setProgress from code reports fromUser as false, so the start and stop calls around it
        // give the screen the whole gesture a finger would.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    private void confirm(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing the message with the resource text makes the wrong dialog fail before its
        // button is pressed; the 100 ms then lets the click's work run.
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }

    @Test
    public void settingsShowPolledValuesAndEachControlWrites() throws Exception {
        openPanel();
        DeviceSettingActivity s = open(panel.findViewById(R.id.radiobutton1), DeviceSettingActivity.class);
        TextView limit = s.findViewById(R.id.tv_speed_limit);
        waitFor(() -> limit.getText().toString().equals("20"));
        int[] boxes = {R.id.checkBox_Auto_Steering, R.id.checkBox_Auto_Pedal, R.id.checkBox_Automatic_shutdown,
                R.id.checkBox_Lock_Buzzer, R.id.checkBox_Back_overspeed_alarm, R.id.checkBox_Turn_off_brake_light};
        // Checked states after the first poll, paired with boxes by index.
        boolean[] shown = {true, true, true, true, false, false};
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(shown[i], ((CheckBox) s.findViewById(boxes[i])).isChecked());
        }
        // each toggle writes its register, and a poll reply from before the toggles doesn't write the old state back
        for (int box : boxes) {
            // Each click flips its box, making the screen write that box's register.
            s.findViewById(box).performClick();
        }
        app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).putExtra(BluetoothLeService.EXTRA_DATA,
                BluetoothDataPacket.Pack("01F001 0114 0100 0100 0100 0100 0100 0101 0101 0100 0101")));
        // ids pair with boxes by index, 0x14 for Auto_Steering up to 0x3B for
        // Turn_off_brake_light.
        int[] ids = {0x14, 0x0B, 0x38, 0x39, 0x3A, 0x3B};
        int[] written = {0, 0, 0, 0, 1, 0};
        // Waits for the last box's register before checking all six, so every write has landed.
        waitFor(() -> register(0x3B) == 0);
        for (int i = 0; i < ids.length; i++) {
            assertEquals(written[i], register(ids[i]));
        }
        // The new auto steering state is also kept in preferences as "0".
        assertEquals("0", sp.read_data("DeviceSettingActivity_Auto_Steering"));

        drag(s.findViewById(R.id.seekbar_speed_limit), 25);
        drag(s.findViewById(R.id.seekbar_steering_value), 30);
        drag(s.findViewById(R.id.seekbar_Pedal_value), 70);
        drag(s.findViewById(R.id.seekbar_Balance_point), 20);
        assertEquals(25, register(0x37));
        assertEquals(30, register(0x15));
        assertEquals(70, register(0x0C));
        // The balance register holds progress minus 50, so 20 gives -30; the hub test checks the
        // same offset.
        assertEquals(-30, register(0x17));
        assertEquals("70", sp.read_data("DeviceSettingActivity_Pedal_value"));
        // the next poll shows the written state
        waitFor(() -> limit.getText().toString().equals("25")
                && s.findViewById(R.id.LinearLayout_SteeringValue).getVisibility() == View.VISIBLE);
        // Even after the stale reply, the poll shows automatic shutdown as off.
        assertFalse(((CheckBox) s.findViewById(R.id.checkBox_Automatic_shutdown)).isChecked());

        Spinner capacity = s.findViewById(R.id.spinner_batteryCapacity);
        // Index 1 of the capacity spinner stores "5.8"; the idle lets the selection listener run.
        capacity.setSelection(1);
        idleFor(100);
        assertEquals("5.8", sp.read_data("batteryCapacity"));

        int[] buttons = {R.id.buttonHorizontal, R.id.buttonColor, R.id.buttonUnit};
        Class<?>[] screens = {DeviceHorizontalActivity.class, DeviceColorActivity.class, UserMainSettingKm.class};
        for (int i = 0; i < buttons.length; i++) {
            s.findViewById(buttons[i]).performClick();
            // Read at once with no clock movement, so these buttons start their screens directly.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void hubBoardShowsTheControllerValuesAndReadsAndWritesItsBalancePoint() throws Exception {
        // Set before the panel opens, so every poll from the first on sees it.
        device.hub = true;
        openPanel();
        // The detail screen is opened and its first poll awaited before going back to the panel.
        DeviceDetailActivity detail = open(panel.findViewById(R.id.deviceinfos_set), DeviceDetailActivity.class);
        waitFor(() -> text(detail, R.id.tv_battery).equals("85%"));
        back();
        // -5 held in one byte at 0x17; the hub screen shows it and sets the slider to 45, that is
        // -5 plus 50.
        device.register(0x17, -5, 1);
        sp.wirte_data("DeviceMainActivityImageView1", "hub");
        DeviceSettingHubActivity hub = open(panel.findViewById(R.id.radiobutton1), DeviceSettingHubActivity.class);
        TextView point = hub.findViewById(R.id.tv_Balance_point);
        waitFor(() -> point.getText().toString().equals("-5"));
        SeekBar bar = hub.findViewById(R.id.seekbar_Balance_point);
        assertEquals(45, bar.getProgress());
        drag(bar, 60);
        // 60 minus 50 writes 10.
        assertEquals(10, register(0x17));
    }

    @Test
    public void calibrationsRunFromStartThroughConfirmToSuccess() throws Exception {
        openPanel();
        DeviceHorizontalActivity horizontal = open(panel.findViewById(R.id.radiobutton2), DeviceHorizontalActivity.class);
        // Start sends the first frame; confirm then checks the Horizontal_Notice2 dialog, and its
        // positive button sends the second frame.
        horizontal.findViewById(R.id.btn_start).performClick();
        idleFor(100);
        assertTrue(device.frames.contains("AA020331CBAC"));
        confirm(R.string.Horizontal_Notice2);
        assertTrue(device.frames.contains("AA020332CAAC"));
        // Ten seconds of clock let the timed progress run to its end, when the success dialog
        // shows.
        idleFor(10000);
        confirm(R.string.execution_success);
        // the progress stops at 99
        assertTrue(IntStream.range(0, 1000).noneMatch(horizontal.han::hasMessages));
        assertTrue(horizontal.isFinishing());
        // The panel comes back on top before the throttle screen is opened from it.
        back();

        DeviceThrottleBrakeActivity throttle = open(panel.findViewById(R.id.radiobutton3), DeviceThrottleBrakeActivity.class);
        throttle.findViewById(R.id.btn_start).performClick();
        idleFor(100);
        assertTrue(device.frames.contains("AA020318E4AC"));
        confirm(R.string.Horizontal_Notice2);
        assertTrue(device.frames.contains("AA020319E3AC"));
        idleFor(10000);
        confirm(R.string.execution_success);
        assertTrue(throttle.isFinishing());
        // Success here finishes the panel as well as the throttle screen.
        assertTrue(panel.isFinishing());
    }

    @Test
    public void leavingACalibrationMidwayStopsItsProgress() throws Exception {
        openPanel();
        int[] buttons = {R.id.radiobutton2, R.id.radiobutton3};
        List<Class<? extends Activity>> screens = List.of(DeviceHorizontalActivity.class, DeviceThrottleBrakeActivity.class);
        for (int i = 0; i < buttons.length; i++) {
            // Each calibration is started, confirmed and then left through its own back view after
            // three seconds of progress.
            Activity calibration = open(panel.findViewById(buttons[i]), screens.get(i));
            calibration.findViewById(R.id.btn_start).performClick();
            idleFor(100);
            confirm(R.string.Horizontal_Notice2);
            idleFor(3000);
            calibration.findViewById(R.id.deviceinfos_back).performClick();
            back();
            // Taken after leaving, so any dialog shown later would replace it as the latest.
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            // Ten more seconds pass the point where the previous test saw the success notice.
            idleFor(10000);
            // no success notice over the panel, which stays
            assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(panel.isFinishing());
        }
    }

    @Test
    public void colourModePickerAndWheelSendTheirWrites() throws Exception {
        openPanel();
        DeviceColorActivity colour = open(panel.findViewById(R.id.radiobutton4), DeviceColorActivity.class);
        View picker = colour.findViewById(R.id.number_pick);
        // A down then up of DPAD_DOWN moves the picker by one step.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // the wheel turns in the frames drawn while the clock runs
        View screen = colour.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Ten rounds of 50 ms, each followed by a full draw, give the wheel 500 ms of frames.
        for (int i = 0; i < 10; i++) {
            idleFor(50);
            screen.draw(new Canvas(bitmap));
        }
        assertEquals("02  0A  02  07 00", text(colour, R.id.tv_rgb));
        assertEquals(7, register(0x0A));

        View wheel = colour.findViewById(R.id.cpv);
        // The touch's down time and event time are both the current uptime.
        long now = SystemClock.uptimeMillis();
        // outside the wheel at 240 degrees: its rim's blue
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f - 1000,
                wheel.getHeight() / 2f - 1732, 0));
        // The offset (-1000, -1732) from the centre is about 2000 px long, well past the rim, so
        // the colour is taken at the rim in that direction.
        idleFor(100);
        // pure blue, 5-6-5 value 001F: still two value bytes
        assertEquals("RGB:0,0,255 BT: 02  09  02 1F00", text(colour, R.id.tv_rgb));
        // The written colour must also reach the device as this frame.
        assertTrue(device.frames.contains("AA050209021F00D3AC"));
    }
}
