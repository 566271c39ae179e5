/*
 * Robolectric tests for the BLE scan screen. They cover the consent chain (location notice,
 * runtime location request, Bluetooth notice), which devices get listed, refresh, and where a tap
 * on a row leads. advertise queues results on the shadow LE scanner built from raw records that
 * record assembles. answerConsent and answerPermission play the user's part, and each must match
 * the dialog or request that comes next, so the order of calls in a test is the order the screen
 * asks. setUp resets static App state and sets up the BleManager singleton before each test.
 */
package com.raltanex.activity;

import static com.raltanex.activity.Screens.idleFor;
import static com.raltanex.activity.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.greendrivenew.R;
import com.raltanex.app.App;
import com.raltanex.bluetooth.ScanRecordUtil;
import com.raltanex.host.IotScooterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The static last device would otherwise carry over from an earlier test.
        App.LastBleDevice = null;
        // set by SplashActivity, which always comes first
        App.AppNameString = app.getString(R.string.strKey);
        // the FastBle singleton outlives the activities; the app's earlier visits have set it up
        BleManager.getInstance().init(app);
    }

    @Test
    public void consentThenListsNamedScootersInRangeRefreshesAndOpensThePanel() {
        new IotScooterStandIn().install();
        // The row that remains is IotScooterStandIn's device. These three are dropped: one is out
        // of range at -100, one has no name, and one lists a different service UUID.
        advertise("AA:00:00:00:00:01", -100, record("Far", 0x03, "0110"));
        advertise("AA:00:00:00:00:02", -40, record(null, 0x03, "0110"));
        advertise("AA:00:00:00:00:03", -40, record("Pulse", 0x03, "0D18"));
        // Bluetooth is off: the app turns it on and scans once the consents are given
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // BLUETOOTH is granted at install; location is asked for at run time
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);

        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // Until the consents are answered, nothing is scanned.
        idle();
        RecyclerView list = activity.findViewById(R.id.lv_bleList);
        assertEquals(0, list.getAdapter().getItemCount());

        // Answered in the order the screen asks; once the Bluetooth notice is accepted, the
        // adapter is on and the scan runs.
        answerConsent(R.string.location_permisson_notice, true);
        answerPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, true);
        answerConsent(R.string.bluetooth_permisson_notice, true);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(IotScooterStandIn.NAME, text(row, R.id.tvName));
        assertEquals(IotScooterStandIn.MAC, text(row, R.id.tvAddress));
        // The strength column shows the raw RSSI.
        assertEquals("-50", text(row, R.id.tvStrength));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.srlRefresh);
        // The refresh listener is taken by reflection and called directly. It empties the list at
        // once, and the rescan refills it on the next idle.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertEquals(0, list.getAdapter().getItemCount());
        idle();
        assertEquals(1, list.getAdapter().getItemCount());

        // The tap sends name, address, the BleDevice and enfore_dfu false, and sets
        // App.device_type to IOT_DEVICE.
        list.getChildAt(0).performClick();
        Intent panel = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePanelNewActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals(IotScooterStandIn.NAME, panel.getStringExtra("DEVICE_NAME"));
        assertEquals(IotScooterStandIn.MAC, panel.getStringExtra("DEVICE_ADDRESS"));
        assertFalse(panel.getBooleanExtra("enfore_dfu", true));
        assertEquals(IotScooterStandIn.MAC, panel.<BleDevice>getParcelableExtra("BleDevice").getMac());
        assertEquals(App.IOT_DEVICE, App.device_type);
    }

    @Test
    public void refusalsStopTheChainAndADeniedPermissionOffersARetry() {
        // Refusing the location notice shows the toast and starts no permission request.
        DeviceScanActivity first = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        idle();
        answerConsent(R.string.location_permisson_notice, false);
        assertEquals("You have rejected Bluetooth Permission and cannot use this function",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(first).getNextStartedActivityForResult());
        // Finished so that the next visit runs the chain from the start.
        first.finish();

        // the next visit asks again; a denied permission shows the rationale, whose OK asks again
        DeviceScanActivity second = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        idle();
        answerConsent(R.string.location_permisson_notice, true);
        answerPermission(second, Manifest.permission.ACCESS_FINE_LOCATION, false);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // A denied location request shows this rationale instead of going on.
        assertTrue(shadowOf(rationale).getMessage().toString().startsWith("This APP obtains location permission"));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // OK on the rationale issues the permission request again.
        assertNotNull(permissionRequest(second));
    }

    @Test
    public void tapRoutesByTheAdvertisedServiceUuid() {
        // Bluetooth is on and permissions are granted up front, so only the two notices stand
        // between launch and scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        // The four differ only in their UUID lists. AD types 0x03, 0x07 and 0x05 carry 16-bit,
        // 128-bit and 32-bit UUIDs, and the last holds two.
        advertise("AA:00:00:00:00:11", -60, record("Boot", 0x03, "59FE"));
        advertise("AA:00:00:00:00:12", -60, record("Old", 0x03, "E0FF"));
        advertise("AA:00:00:00:00:13", -60, record("Wide", 0x07, "FB349B5F800000800010000001100000"));
        advertise("AA:00:00:00:00:14", -60, record("Two", 0x05, "0D180000E0FF0000"));
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        idle();
        answerConsent(R.string.location_permisson_notice, true);
        answerConsent(R.string.bluetooth_permisson_notice, true);
        RecyclerView list = activity.findViewById(R.id.lv_bleList);
        assertEquals(4, list.getAdapter().getItemCount());

        assertRoute(list, "AA:00:00:00:00:11", DevicePanelNewActivity.class, true, App.IOT_DFU_DEVICE);
        assertRoute(list, "AA:00:00:00:00:12", DevicePanelActivity.class, false, App.OLD_DEVICE);
        assertRoute(list, "AA:00:00:00:00:13", DevicePanelNewActivity.class, false, App.IOT_DEVICE);
        assertRoute(list, "AA:00:00:00:00:14", DevicePanelActivity.class, false, App.OLD_DEVICE);

        // no record, or a broken one, gives no UUIDs
        assertNull(ScanRecordUtil.parseFromBytes(null).getServiceUuids());
        // The length byte 5 claims more bytes than the three present, yet parsing returns a record
        // with no UUIDs.
        assertNull(ScanRecordUtil.parseFromBytes(new byte[]{5, 0x03, 0x01}).getServiceUuids());
    }

    /**
     * Clicks every visible row whose address matches; each assertion message is the mac. The
     * default for enfore_dfu is the opposite of the expected value, so a missing extra fails.
     */
    private void assertRoute(RecyclerView list, String mac, Class<? extends Activity> panel, boolean dfu, int type) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (mac.equals(text(list.getChildAt(i), R.id.tvAddress))) {
                list.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(mac, panel.getName(), intent.getComponent().getClassName());
        assertEquals(mac, dfu, intent.getBooleanExtra("enfore_dfu", !dfu));
        assertEquals(mac, type, App.device_type);
    }

    /**
     * The latest alert must show exactly this notice before OK or Cancel is pressed, so a notice
     * out of order fails.
     */
    private static void answerConsent(int message, boolean agree) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(agree ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /**
     * Drains the started-for-result queue until an intent whose action mentions
     * REQUEST_PERMISSIONS; other entries are discarded, and null means no request was made.
     */
    private static ShadowActivity.IntentForResult permissionRequest(Activity activity) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (request.intent.getAction() != null && request.intent.getAction().contains("REQUEST_PERMISSIONS")) {
                return request;
            }
        }
        return null;
    }

    private static void answerPermission(Activity activity, String permission, boolean grant) {
        ShadowActivity.IntentForResult request = permissionRequest(activity);
        // Only the first requested permission is checked.
        String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(permission, asked[0]);
        // The grant is recorded on the application too, so checks of the permission state agree
        // with the result sent back.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivers the answer as the system permission screen's result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
    }

    /**
     * The result carries time stamp 0, and the activity receives it when it scans.
     */
    private static void advertise(String mac, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L));
    }

    /** Flags, the local name (if any) and one list of service UUIDs (AD type, data as little-endian hex). */
    private static byte[] record(String name, int type, String uuidsHex) {
        // Each structure is a length byte counting its type byte plus data. For example, "Pulse"
        // gives 06 09 and five name bytes, and "0D18" gives 03 03 and two data bytes. The name
        // length counts chars, so only ASCII names match.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The flags structure: length 2, type 0x01, value 0x06.
        b.write(2);
        b.write(0x01);
        b.write(0x06);
        if (name != null) {
            b.write(name.length() + 1);
            b.write(0x09);
            b.write(name.getBytes(), 0, name.length());
        }
        b.write(uuidsHex.length() / 2 + 1);
        b.write(type);
        for (int i = 0; i < uuidsHex.length(); i += 2) {
            b.write(Integer.parseInt(uuidsHex.substring(i, i + 2), 16));
        }
        return b.toByteArray();
    }

    private static void idle() {
        // Repeats Screens.idleFor(50) five times.
        for (int i = 0; i < 5; i++) {
            idleFor(50);
        }
    }
}
