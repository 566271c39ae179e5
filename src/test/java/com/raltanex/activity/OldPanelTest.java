/*
 * Robolectric tests that drive the older device panel and the screens it opens against an
 * OldControllerStandIn, checking shown texts, started intents and the hex frames the device keeps
 * in frames. Each test opens the panel through Screens.openOldPanel, which returns only once the
 * first poll shows. The tests then click views and read the intents queued on the shadow
 * application. Child screens are built by open from the next queued intent after the current top
 * is paused. Every controller is kept in started so tearDown can destroy it, and a value changed
 * with device.register shows on a later poll.
 */
package com.raltanex.activity;

import static com.raltanex.activity.Screens.idleFor;
import static com.raltanex.activity.Screens.text;
import static com.raltanex.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.greendrivenew.R;
import com.raltanex.host.OldControllerStandIn;
import com.raltanex.util.SharedPreferencesClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OldPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final OldControllerStandIn device = new OldControllerStandIn();
    /**
     * Controllers in the order they were started; the last one is the screen on top, the one open
     * pauses.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        // Destroys from the newest down, so a child screen goes before the panel that started it.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).destroy();
        }
    }

    private DevicePanelActivity openPanel() {
        ActivityController<DevicePanelActivity> panel = Screens.openOldPanel(device);
        started.add(panel);
        return panel.get();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create through resume on the given intent; the controller is recorded for
        // tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    // the screen a click started, shown over the paused one below, as the system would
    private <T extends Activity> T open(Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each start is
        // checked once; an empty queue gives null and the next line fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pausing the top screen before the new one resumes leaves only one screen in the resumed
        // state.
        started.get(started.size() - 1).pause();
        return start(type, intent);
    }

    private static void tapDial(Activity panel) {
        // Four clicks on this image are what start DeviceControlActivity, as the first test checks
        // after tapDial.
        for (int i = 0; i < 4; i++) {
            panel.findViewById(R.id.deviceinfo_image_three).performClick();
        }
    }

    private String nextStarted() {
        // Moving the clock 150 ms lets a start posted with a short delay happen before the queue
        // is read; the intent is consumed.
        idleFor(150);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void panelConnectsShowsPolledValuesAndOpensEachScreen() throws Exception {
        DevicePanelActivity panel = openPanel();
        assertEquals(OldControllerStandIn.NAME, text(panel, R.id.deviceinfos_title));
        assertEquals("15.0", text(panel, R.id.tv_speed));
        assertEquals("123.5", text(panel, R.id.tv_allways));
        assertEquals("25.3", text(panel, R.id.tv_temperature));
        // no trip distance comes from the controller: its row is not shown
        assertFalse(panel.findViewById(R.id.tv_nowways).isShown());
        // the dial's label is drawn in a colour that shows
        List<Integer> labelColours = new ArrayList<>();
        View dial = panel.findViewById(R.id.deviceinfo_progress_speed);
        // The Canvas subclass records the paint colour of each drawText call instead of drawing;
        // the bitmap takes the dial's laid-out size, so setup must have given it a non-zero width
        // and height.
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String label, float x, float y, Paint paint) {
                labelColours.add(paint.getColor());
            }
        });
        // Exactly one label in item_black passes; a second drawText call or another colour fails.
        assertEquals(List.of(app.getColor(R.color.item_black)), labelColours);

        int[] buttons = {R.id.radiobutton1, R.id.radiobutton2, R.id.radiobutton3, R.id.radiobutton4, R.id.radiobutton5};
        Class<?>[] screens = {DeviceSettingActivity.class, DeviceHorizontalActivity.class,
                DeviceThrottleBrakeActivity.class, DeviceColorActivity.class, DeviceFirmwareUpdateActivity.class};
        // Buttons and screens pair by index, radiobutton1 with DeviceSettingActivity up to
        // radiobutton5 with DeviceFirmwareUpdateActivity; each start is consumed before the next
        // click.
        for (int i = 0; i < buttons.length; i++) {
            panel.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted());
        }
        // With "hub" stored under this key, the same first button starts DeviceSettingHubActivity
        // instead.
        new SharedPreferencesClass(panel).wirte_data("DeviceMainActivityImageView1", "hub");
        panel.findViewById(R.id.radiobutton1).performClick();
        assertEquals(DeviceSettingHubActivity.class.getName(), nextStarted());

        panel.findViewById(R.id.deviceinfos_set).performClick();
        assertEquals(DeviceDetailActivity.class.getName(), nextStarted());
        tapDial(panel);
        assertEquals(DeviceControlActivity.class.getName(), nextStarted());

        device.register(0x00, 3, 1);
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it
        // once a poll has seen 3 at register 0x00.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceErrorActivity.class.getName(), error.getComponent().getClassName());
        // The code travels as two uppercase hex digits, so 3 becomes "03".
        assertEquals("03", error.getStringExtra("ErrorCode"));

        // SystemExit must call System.exit with status 0; exitStatusOf stops the exit and returns
        // it.
        assertEquals(0, Screens.exitStatusOf(panel::SystemExit));
        assertTrue(panel.isFinishing());
    }

    @Test
    public void detailPollsAndShowsEveryValueInKmOrMiles() throws Exception {
        DevicePanelActivity panel = openPanel();
        panel.findViewById(R.id.deviceinfos_set).performClick();
        // The wait that follows lets the detail screen's own polls fill its fields.
        DeviceDetailActivity detail = open(DeviceDetailActivity.class);
        waitFor(() -> text(detail, R.id.tv_battery).equals("85%"));
        assertEquals("SN0123456789", text(detail, R.id.sn));
        assertEquals(app.getString(R.string.total_distance), ((TextView) detail.<ViewGroup>findViewById(
                R.id.RelativeLayout_nowways).getChildAt(0)).getText().toString());
        String[] expected = {"123.5Km", "25.3°C", "10 h 0 m 0 s", "0 h 10 m 0 s", "25.0Km/h", "01", "23.1°C", "0",
                "15.0Km/h", "36.0V", "5.2A", "187.2W", "4.4AH", "17.0Km"};
        int[] ids = {R.id.tv_nowways, R.id.tv_temperature, R.id.tv_runtime, R.id.tv_CurrentRuntime, R.id.tv_MaxSpeed,
                R.id.tv_battery_state, R.id.tv_battery_temperature, R.id.tv_ErrorCode, R.id.tv_speed, R.id.tv_Voltage,
                R.id.tv_Electric_current, R.id.tv_Current_Power, R.id.tv_Battery_Capacity, R.id.tv_Residual_mileage};
        // expected and ids pair by index, e.g. tv_nowways with "123.5Km" and tv_Battery_Capacity
        // with "4.4AH".
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(detail, ids[i]));
        }

        // in miles, with the larger battery
        SharedPreferencesClass sp = new SharedPreferencesClass(app);
        sp.wirte_data("SpeedUnit", "Meiles");
        sp.wirte_data("batteryCapacity", "5.8");
        // A second detail screen built from the same intent reads the new unit and capacity;
        // detail, created earlier, stays open and still shows Km, as the last check shows.
        DeviceDetailActivity miles = start(DeviceDetailActivity.class, detail.getIntent());
        waitFor(() -> text(miles, R.id.tv_battery).equals("85%"));
        // Distances and speeds use about 0.621 miles per km: 123.5 gives 76.7, 25.0 gives 15.5 and
        // 15.0 gives 9.3.
        assertEquals("76.7Miles", text(miles, R.id.tv_nowways));
        assertEquals("15.5MPH", text(miles, R.id.tv_MaxSpeed));
        assertEquals("9.3MPH", text(miles, R.id.tv_speed));
        assertEquals("5.8AH", text(miles, R.id.tv_Battery_Capacity));
        assertEquals("15.8Meiles", text(miles, R.id.tv_Residual_mileage));

        // a value whose bytes spell the packet's markers (01 AA AC 00) comes through as well
        device.register(0x30, 0xACAA01, 4);
        // 0xACAA01 is 11315713; divided by 1000 and shown to one place it reads 11315.7 on the
        // detail screen still in km.
        waitFor(() -> text(detail, R.id.tv_nowways).equals("11315.7Km"));
    }

    @Test
    public void errorScreenNamesCodes00To10AndShowsOthersAsTheyAre() {
        // Codes 0x00 to 0x11 make eighteen screens; up to 0x10 the name is the string error_ plus
        // i in decimal, so 0x0A shows "0A/" and error_10, while 0x11 shows just "11".
        for (int i = 0; i <= 0x11; i++) {
            String code = String.format("%02X", i);
            DeviceErrorActivity screen = start(DeviceErrorActivity.class,
                    new Intent(app, DeviceErrorActivity.class).putExtra("ErrorCode", code));
            String name = i <= 0x10 ? "/" + app.getString(app.getResources().getIdentifier("error_" + i, "string",
                    app.getPackageName())) : "";
            assertEquals(code + name, text(screen, R.id.tv_errorCode));
        }
    }

    @Test
    public void consoleSendsEncryptedPackedAndF0AndResetsWithTheToken() throws Exception {
        tapDial(openPanel());
        DeviceControlActivity console = open(DeviceControlActivity.class);
        TextView log = console.findViewById(R.id.tx_rxd);

        // the typed get-token frame goes out encrypted; the encrypted reply gives the token
        console.findViewById(R.id.tx_button).performClick();
        // The reply arrives on another thread, so waitFor polls the log until the token 11223344
        // appears.
        waitFor(() -> log.getText().toString().contains("解析Token:11223344"));
        assertTrue(device.frames.contains("165A0100000000000000000000000000"));

        console.<TextView>findViewById(R.id.tx_txd).setText("03 31");
        // The packed frame for "03 31" is AA020331CBAC, the same frame the horizontal calibration
        // start sends in OldSettingsTest.
        console.findViewById(R.id.tx_button_pack).performClick();
        console.<TextView>findViewById(R.id.tx_txd).setText("19");
        console.findViewById(R.id.tx_button_pack_f0).performClick();
        // Waits for the F0 frame before checking that the packed one also arrived.
        waitFor(() -> device.frames.contains("AA0401F00119F4AC"));
        assertTrue(device.frames.contains("AA020331CBAC"));
        assertTrue(log.getText().toString().contains("TXD打包:AA020331CBAC"));
        // Six characters for "TXD打包:" plus sixteen hex digits make 22, so tv_lenght must show
        // "11".
        assertEquals(String.valueOf("TXD打包:AA0401F00119F4AC".length() / 2), text(console, R.id.tv_lenght));

        console.findViewById(R.id.tx_button_reset).performClick();
        // The reset frame ends with the token 11223344 parsed from the earlier reply, and the same
        // hex is left in the input field.
        waitFor(() -> device.frames.contains("165A3101010000000000000011223344"));
        assertEquals("165A3101010000000000000011223344", text(console, R.id.tx_txd));

        console.findViewById(R.id.clear_button).performClick();
        assertEquals("", log.getText().toString());
        assertEquals("NA", text(console, R.id.tv_lenght));

        console.findViewById(R.id.tx_button_firmware).performClick();
        // Read with no clock movement, so the firmware button queues its start at once, passing
        // the hardware version and serial number the console has read.
        Intent firmware = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceFirmwareUpdateActivity.class.getName(), firmware.getComponent().getClassName());
        assertEquals("H1.", firmware.getStringExtra("HardwareVersion"));
        assertEquals("SN0123456789", firmware.getStringExtra("SN"));

        // the advanced page sends a tapped command as the send button does
        console.findViewById(R.id.button_advance).performClick();
        DeviceControlAdvanceActivity advance = open(DeviceControlAdvanceActivity.class);
        ListView list = advance.findViewById(R.id.advance_listview);
        // Clicks the first row with no view; the list's listener sends that row's command.
        list.performItemClick(null, 0, 0);
        waitFor(() -> device.frames.contains("165A4000000000000000000000000000"));
    }
}
