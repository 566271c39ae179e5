/*
 * Drives the IoT scooter's firmware screens end to end under Robolectric. open connects a
 * DevicePanelNewActivity to an IotScooterStandIn, taps the panel's firmware button and builds the
 * DeviceFirmwareUpdateNewActivity that the panel starts; VendorServerStandIn answers the version
 * list and the downloads. The tests check the listed versions, an ECU image sent over GATT in
 * packets, an IoT package handed to Nordic's DfuService, the hidden six-tap version dialog, the
 * retry after a failed DFU, and the storage consent flow. open reassigns the panel, screen and
 * scooter fields, and tearDown closes them. App's version statics are reset before each test
 * because they outlive the activities.
 */
package com.raltanex.activity;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.raltanex.activity.Screens.idle;
import static com.raltanex.activity.Screens.idleFor;
import static com.raltanex.activity.Screens.text;
import static com.raltanex.activity.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.clj.fastble.BleManager;
import com.greendrivenew.R;
import com.raltanex.app.App;
import com.raltanex.dfu.DfuService;
import com.raltanex.host.IotScooterStandIn;
import com.raltanex.host.VendorServerStandIn;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class IotFirmwareUpdateTest {
    /**
     * The directory whose files are compared byte for byte with what the app downloads, looked up
     * by the name the app saves each one under.
     */
    private static final File FILES = new File("stubs/host/data/app/firmware/0/0/1");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open. The tests read what the scooter received, such as frames and ecuImage, from
     * this field.
     */
    private IotScooterStandIn scooter;
    /**
     * open leaves the panel paused, so tearDown only has to stop and destroy it.
     */
    private ActivityController<DevicePanelNewActivity> panel;
    private ActivityController<DeviceFirmwareUpdateNewActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Starts the server that the screen fetches its version list and firmware files from,
        // before any activity asks for them.
        VendorServerStandIn.start();
        // Initialises the BleManager singleton with this run's application before any screen is
        // built.
        BleManager.getInstance().init(app);
        // versions as the app starts with them (it never reads them: the Read_ver id is blank)
        App.product_id = App.iot_hardversion = App.iot_firmwareversion = App.ecu_hardversion = App.ecu_firmwareversion = 0;
    }

    @After
    public void tearDown() {
        // screen is still null when a test failed before building one, so closing it is guarded.
        if (screen != null) {
            // The screen is resumed at this point, so it is paused before it is stopped.
            screen.pause().stop().destroy();
        }
        // panel stays null in firstVisitAsksForStorageConsentThenRequestsThePermission, which
        // builds only the screen.
        if (panel != null) {
            // open already paused the panel when the screen came up, so closing starts at stop.
            panel.stop().destroy();
        }
    }

    @Test
    public void listsEachNewerVersionWithItsNotes() throws Exception {
        ListView list = versionList(open(false));

        // Rows are found by the prefix of their version text, so "ECU  V0.1" keeps the two spaces
        // the row shows.
        assertEquals("Bluetooth module firmware 1: steadier connection.", text(row(list, "Bluetooth V0.1"), R.id.tv_note));
        assertEquals("Controller firmware 1: smoother start.", text(row(list, "ECU  V0.1"), R.id.tv_note));
    }

    @Test
    public void ecuUpdateSendsTheFileInPacketsAndReportsSuccess() throws Exception {
        DeviceFirmwareUpdateNewActivity fw = open(false);
        // onCreate and onResume both register the screen's receiver: it is there once
        Object receiver = ReflectionHelpers.getField(fw, "mGattUpdateReceiver");
        // Counts the registrations of that exact receiver object. A count of 2 would mean onResume
        // added it a second time.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver == receiver).count());
        // Starts the ECU update from the row whose version text begins with "ECU".
        row(versionList(fw), "ECU").findViewById(R.id.btn_update_fw).performClick();
        confirmDownload(fw);
        // in real time: the scooter takes the size (0x90, 0x91), then confirms a packet per connection interval,
        // so the image takes longer than the screen's 10 ticks
        byte[] file = Files.readAllBytes(new File(FILES, "ecu.bin").toPath());
        // A gauge strictly between 0 and 360 proves that progress was shown during the transfer,
        // not only at the end.
        waitFor(50, () -> gauge(fw) > 0 && gauge(fw) < 360);
        waitFor(50, () -> message(ShadowAlertDialog.getLatestAlertDialog())
                .equals(fw.getString(R.string.device_oad_success)));

        // The scooter put together exactly the downloaded file from the packets it received.
        assertArrayEquals(file, scooter.ecuImage.toByteArray());
        // Packets are 20 bytes, so the last write carries the remainder. For example, a 105-byte
        // image would end with a 5-byte write.
        assertEquals(file.length % 20, shadowOf(App.mBluetoothGatt).getLatestWrittenBytes().length);
        // 360 is the full gauge, reached on success.
        assertEquals(360, gauge(fw));
        // the success notice's OK restarts the app and exits the process
        Screens.exitStatusOf(() -> click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE));
        // The restart goes through SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void iotUpdateStartsNordicDfuWhoseProgressDrivesTheScreen() throws Exception {
        // Downloads the Bluetooth package and checks that DfuService was started with it.
        File zip = startIotUpdate();
        DeviceFirmwareUpdateNewActivity fw = screen.get();
        // The saved package matches the server's file of the same name.
        assertArrayEquals(Files.readAllBytes(new File(FILES, zip.getName()).toPath()), Files.readAllBytes(zip.toPath()));

        LocalBroadcastManager nordic = LocalBroadcastManager.getInstance(app);
        // sendBroadcastSync delivers the broadcast at once on this thread, so the assertions below
        // already see the screen updated.
        nordic.sendBroadcastSync(progress(42));
        assertEquals(fw.getString(R.string.dfu_status_uploading), text(fw.getWindow().getDecorView(), R.id.tv_debug));
        // The percentage maps onto the 360-step gauge with integer division: 42 * 360 / 100 =
        // 15120 / 100 = 151.
        assertEquals(42 * 360 / 100, gauge(fw));
        // Completion is signalled with DfuBaseService.PROGRESS_COMPLETED, not with 100. The status
        // text changes at once, and the success notice follows.
        nordic.sendBroadcastSync(progress(DfuBaseService.PROGRESS_COMPLETED));
        assertEquals(fw.getString(R.string.dfu_status_completed), text(fw.getWindow().getDecorView(), R.id.tv_debug));
        waitFor(50, () -> message(ShadowAlertDialog.getLatestAlertDialog())
                .equals(fw.getString(R.string.device_oad_success)));
    }

    @Test
    public void sixTapsOpenTheVersionDialogWhichDownloadsThatVersion() throws Exception {
        DeviceFirmwareUpdateNewActivity fw = open(false);
        // Six taps on the logo open the dialog; manualDialog checks that a new dialog is showing.
        Dialog dialog = manualDialog(fw);
        // Picks the ECU target before the version is typed.
        dialog.findViewById(R.id.rbECUUpdate).performClick();
        ((TextView) dialog.findViewById(R.id.etVersion)).setText("1");
        dialog.findViewById(R.id.btnConfirm).performClick();
        // oadBytes being set shows that the download finished; the saved ecu.bin is then compared
        // with the server's copy.
        waitFor(() -> ReflectionHelpers.getField(fw, "oadBytes") != null);
        assertArrayEquals(Files.readAllBytes(new File(FILES, "ecu.bin").toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), "ecu.bin").toPath()));

        // Opens the dialog again, this time for a version string that contains a letter.
        dialog = manualDialog(fw);
        ((TextView) dialog.findViewById(R.id.etVersion)).setText("v1");
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Lets the toast and the field reset run before they are checked.
        idle();
        assertEquals("Paramters wrong", text(ShadowToast.getLatestToast().getView(), android.R.id.message));
        // A rejected version also clears the input field.
        assertEquals("", text(dialog.getWindow().getDecorView(), R.id.etVersion));
    }

    @Test
    public void afterAFailedDfuTheBootloaderIsUpdatedFromTheDownloadedPackage() throws Exception {
        File zip = startIotUpdate();
        // Sends Nordic's error broadcast for the scooter's address, reporting that the device
        // disconnected during the update.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, IotScooterStandIn.MAC)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED));
        // the screens close; as on Android, unbinding tells the connection nothing
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Closes the first panel and screen. open below replaces both fields, so the @After call
        // closes the second pair.
        tearDown();

        // the scooter waits in its bootloader (fe59): the scan opens the panel with enfore_dfu
        open(true);
        // The retry question appears without any tap on the firmware button.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The device last update failed. Please update again", message(ask));
        click(ask, BUTTON_POSITIVE);
        // The retry hands DfuService the same package path that the failed attempt used.
        assertDfuStarted(zip);
    }

    @Test
    public void firstVisitAsksForStorageConsentThenRequestsThePermission() {
        // Unlike open, this test writes no StoreAccess preference, so the screen asks for consent
        // by itself.
        Intent intent = new Intent(app, DeviceFirmwareUpdateNewActivity.class).putExtra("Activity", "DevicePanelNewActivity");
        screen = Robolectric.buildActivity(DeviceFirmwareUpdateNewActivity.class, intent).setup();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.store_permisson_notice), message(ask));
        // Refusing only shows the toast. The second visit below asks again.
        click(ask, BUTTON_NEGATIVE);
        assertEquals("You have rejected Store Permission and cannot use this function", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();

        // Same intent for the second visit, and the consent notice appears again.
        screen = Robolectric.buildActivity(DeviceFirmwareUpdateNewActivity.class, intent).setup();
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        // Accepting stores the consent under "StoreAccess".
        assertEquals("Yes", new SharedPreferencesClass(app).read_data("StoreAccess"));
        // requestPermissions goes through startActivityForResult, so the request and the names it
        // asks for are read from the started intent.
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, asked);
        // refused for good: the app's settings page opens
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}));
        // Runs what the denied result posted before the started activity is read.
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    // Connects the panel to the stand-in scooter (storage consent given) and opens the firmware screen as it does.
    private DeviceFirmwareUpdateNewActivity open(boolean dfuBootloader) throws Exception {
        // Consent is already given and the permissions are granted, so the storage notice does not
        // come up over the screen.
        new SharedPreferencesClass(app).wirte_data("StoreAccess", "Yes");
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        scooter = new IotScooterStandIn(dfuBootloader);
        scooter.install();
        // bindService in the panel then delivers BleService's binder.
        Screens.bindable(BleService.class);
        Intent intent = new Intent(app, DevicePanelNewActivity.class)
                .putExtra("DEVICE_NAME", IotScooterStandIn.NAME)
                .putExtra("DEVICE_ADDRESS", IotScooterStandIn.MAC)
                .putExtra("enfore_dfu", dfuBootloader);
        panel = Robolectric.buildActivity(DevicePanelNewActivity.class, intent).setup();
        if (!dfuBootloader) {
            // Waits until the scooter has received a frame with 0x01 at index 2 before the button
            // is tapped.
            waitFor(50, () -> scooter.frames.stream().anyMatch(f -> f[2] == 0x01));
            panel.get().buttonMap.get("firmware_update").performClick();
            // Gives the button time to start the firmware screen.
            idleFor(200);
        }
        // In both cases the panel has started the firmware screen, and its intent is reused here
        // to build that screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        // Paused as the panel would be under the new screen.
        panel.pause();
        screen = Robolectric.buildActivity(DeviceFirmwareUpdateNewActivity.class, next).setup();
        return screen.get();
    }

    // The IoT update from the list: the app downloads its package and hands it to Nordic's DFU service.
    private File startIotUpdate() throws Exception {
        DeviceFirmwareUpdateNewActivity fw = open(false);
        // The row starting with "Bluetooth" is the IoT module's firmware.
        row(versionList(fw), "Bluetooth").findViewById(R.id.btn_update_fw).performClick();
        confirmDownload(fw);
        // The name under which the app saves the DFU package in its files directory.
        File zip = new File(app.getFilesDir(), "app_dfu_package.zip");
        assertDfuStarted(zip);
        return zip;
    }

    /** OK on the update notice: the click returns at once, the download runs off the main thread. */
    private static void confirmDownload(DeviceFirmwareUpdateNewActivity fw) {
        // Lets the update notice show before its button is clicked.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the click
        // oadBytes is still null right after the click, which shows the download did not run on
        // the main thread.
        assertNull(ReflectionHelpers.getField(fw, "oadBytes"));
        // Then waits for the download to fill oadBytes.
        waitFor(() -> ReflectionHelpers.getField(fw, "oadBytes") != null);
        // Runs what the download posted back to the main thread.
        idle();
    }

    private static ListView versionList(DeviceFirmwareUpdateNewActivity fw) {
        ListView list = fw.findViewById(R.id.device_update_listview);
        // The list is ready once the server's two entries are in the adapter.
        waitFor(50, () -> list.getAdapter().getCount() == 2);
        // row reads laid-out children, so the list gets time to lay them out.
        idleFor(100);
        return list;
    }

    private static View row(ListView list, String version) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches by prefix, so "ECU" finds the row whatever version follows it.
            if (text(list.getChildAt(i), R.id.tv_sversion).startsWith(version)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test, naming the prefix that had no row.
        throw new AssertionError("no row " + version);
    }

    private Dialog manualDialog(DeviceFirmwareUpdateNewActivity fw) {
        // Remembered so that a dialog left over from earlier cannot pass for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 6; i++) {
            fw.findViewById(R.id.device_update_logo).performClick();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        return dialog;
    }

    private void assertDfuStarted(File file) {
        // Started services come back in order. The BleService starts are skipped to reach the next
        // service of another kind.
        Intent dfu = shadowOf(app).getNextStartedService();
        while (dfu.getComponent().getClassName().equals(BleService.class.getName())) {
            dfu = shadowOf(app).getNextStartedService();
        }
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        // The DFU service gets the scooter's address and the package's absolute path.
        assertEquals(IotScooterStandIn.MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(file.getAbsolutePath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    private static Intent progress(int percent) {
        // Builds the same shape as Nordic's progress broadcast: the device address, plus the
        // percentage in EXTRA_DATA.
        return new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, IotScooterStandIn.MAC)
                .putExtra(DfuBaseService.EXTRA_DATA, percent);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the button posted before the caller checks its effects.
        idle();
    }

    private static String message(AlertDialog dialog) {
        // A null dialog gives "", so waitFor predicates can poll before any dialog has appeared.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static int gauge(DeviceFirmwareUpdateNewActivity fw) {
        // The progress view keeps its value in the private field batteryValue, where 360 is full.
        return ReflectionHelpers.getField(fw.findViewById(R.id.device_update_progress), "batteryValue");
    }
}
