/*
 * Lists nearby BLE devices that pass a signal-strength, name and advertised-service-UUID filter,
 * and opens a control panel for the device the user taps. Creation registers a receiver for
 * adapter state changes, wires the list and pull-to-refresh, then starts an asynchronous chain:
 * location consent dialog, location permission request, Bluetooth consent dialog, Bluetooth
 * permission request, BleManager setup and a scan. Agreement to each dialog is stored under a key,
 * so that dialog is skipped later. Scans also start when the adapter reports it is on, on a swipe,
 * and at the end of onCreate if Bluetooth is already enabled. The spinner, the device adapter and
 * the static App fields read by the panel screens are the state these paths share.
 */
package com.raltanex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.raltanex.adapter.DeviceAdapter;
import com.raltanex.adapter.VDeviderDecoration;
import com.raltanex.app.App;
import com.raltanex.bluetooth.ScanRecordUtil;
import com.raltanex.util.CheckPermissionWithRationaleAdapter;
import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;
import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;

import java.util.Comparator;
import java.util.List;
import java.util.Timer;

public class DeviceScanActivity extends Activity {
    RecyclerView lv_bleList;
    /**
     * Only ACTION_STATE_CHANGED is registered, and only STATE_ON leads to work: it starts a scan,
     * so after enableBluetooth() elsewhere turns the radio on, scanning begins without user input.
     * The other states are only logged, and the default of 0 matches no case.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LogUtils.d("state_turning_on");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            LogUtils.d("state_on");
                            scanDevice();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LogUtils.d("state_turning_off");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            LogUtils.d("state_off");
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ten seconds in milliseconds, passed to the scan rule as its timeout.
     */
    private static final long SCAN_PERIOD = 10000;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    private static final int REQUEST_ENABLE_BT = 1;
    private static String[] PERMISSIONS_BLE = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };

    private Runnable runnableScanle;
    Timer timer;
    Button btn_aboutUs;
    TextView btn_searchDev;

    private static final int REQUEST_BLE = 1;
    ToggleButton tb_on_off;


    /**
     * Set true when a scan starts successfully and false when it finishes; static, so all
     * instances of the activity share it.
     */
    private static boolean mScanning;
    private DeviceAdapter adapter;
    SwipeRefreshLayout srlRefresh;

    /**
     * First link of the permission chain. The dialog appears whenever the stored "BLEAccess" value
     * is not exactly "Yes". Agreeing stores "Yes" and moves on to the location request. Refusing
     * only shows a toast, so the chain stops and this path never reaches initBleManager.
     */
    private void locationPermissionDialogShow() {
        SharedPreferencesClass sp = new SharedPreferencesClass(this);
        if (!sp.read_data("BLEAccess").equals("Yes") == true) {
            new AlertDialog.Builder(this, R.style.dialog)
                    .setTitle(getResources().getString(R.string.permisson_notice)).setMessage(getResources().getString(R.string.location_permisson_notice))
                    .setPositiveButton(getResources().getString(R.string.agree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sp.wirte_data("BLEAccess", "Yes");
                            checkPermission();

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.refuse), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(DeviceScanActivity.this, "You have rejected Bluetooth Permission and cannot use this function", Toast.LENGTH_SHORT).show();
                        }
                    }).setIconAttribute(4).create().show();
        } else {
            checkPermission();
        }
    }

    /**
     * Requests ACCESS_FINE_LOCATION through SoulPermission. The rationale adapter gets a lambda
     * that calls this method again, so a retry goes through the same request. On grant, if the GPS
     * provider is off the user is sent to the location settings screen.
     */
    private void checkPermission() {
        SoulPermission.getInstance().checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                new CheckPermissionWithRationaleAdapter("This APP obtains location permission to enable [Bluetooth] to discover avaliable devices. The APP does not save any location information", () -> checkPermission()) {
                    @Override
                    public void onPermissionOk(Permission permission) {
                        LocationManager locationManager
                                = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // If GPS is off, send the user to the location settings
                        if (locationManager
                                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            ContextCompat.checkSelfPermission(DeviceScanActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                        } else {
                            Toast.makeText(DeviceScanActivity.this, R.string.location_service_notice, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 1315);
                        }


                        // Runs whether or not GPS was on, so the Bluetooth step does not wait for
                        // the user to return from the settings screen.
                        blePermissionDialogShow();

                    }
                });
    }

    /**
     * Second consent dialog, the same pattern as the location one but keyed on "BLEAdminAccess"
     * and leading to the Bluetooth permission request.
     */
    private void blePermissionDialogShow() {
        SharedPreferencesClass sp = new SharedPreferencesClass(this);
        if (!sp.read_data("BLEAdminAccess").equals("Yes") == true) {
            new AlertDialog.Builder(this, R.style.dialog)
                    .setTitle(getResources().getString(R.string.permisson_notice)).setMessage(getResources().getString(R.string.bluetooth_permisson_notice))
                    .setPositiveButton(getResources().getString(R.string.agree), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sp.wirte_data("BLEAdminAccess", "Yes");
                            checkBluetoothPermission();

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.refuse), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(DeviceScanActivity.this, "You have rejected Bluetooth Permission and cannot use this function", Toast.LENGTH_SHORT).show();
                        }
                    }).setIconAttribute(4).create().show();
        } else {
            checkBluetoothPermission();
        }
    }


    /**
     * Requests the BLUETOOTH permission with the same retry-by-lambda rationale. Only a grant
     * reaches initBleManager.
     */
    private void checkBluetoothPermission() {
        SoulPermission.getInstance().checkAndRequestPermission(Manifest.permission.BLUETOOTH,
                new CheckPermissionWithRationaleAdapter("This APP obtains Bluetooth permission to enable [Bluetooth] to discover avaliable devices", () -> checkBluetoothPermission()) {
                    @Override
                    public void onPermissionOk(Permission permission) {
                        initBleManager();
                    }
                });
    }

    /**
     * If App.LastBleDevice is set and still connected, the panel is opened directly with the same
     * extras an item click uses. If it is set but not connected, nothing is opened and BleManager
     * is not set up again here. Only when it is null is the singleton initialised: logging on,
     * reconnect settings (4, 1000), split-write size 20, operation timeout 1000 ms, and a scan
     * rule with auto-connect and the 10 s timeout.
     */
    private void initBleManager() {
        if (App.LastBleDevice != null) {
            if (BleManager.getInstance().isConnected(App.LastBleDevice)) {
                Intent panelIntent = new Intent(getBaseContext(), DevicePanelNewActivity.class);
                panelIntent.putExtra("DEVICE_NAME", App.LastBleDevice.getName());
                panelIntent.putExtra("DEVICE_ADDRESS", App.LastBleDevice.getMac());
                panelIntent.putExtra("BleDevice", App.LastBleDevice);
                startActivity(panelIntent);
            }
        } else {
            BleManager.getInstance().init(getApplication());
            BleManager.getInstance()
                    .enableLog(true)
                    .setReConnectCount(4, 1000)
                    .setSplitWriteNum(20)
                    .setOperateTimeout(1000);

            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setAutoConnect(true)
                    .setScanTimeOut(SCAN_PERIOD)
                    .build();
            BleManager.getInstance().initScanRule(scanRuleConfig);
        }

        // Reached in every branch, even after opening the panel. When Bluetooth is off, the
        // spinner is stopped and the scan is left to the receiver's STATE_ON case.
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth();
            if (srlRefresh != null) srlRefresh.setRefreshing(false);
        } else {
            scanDevice();
        }
    }

    /**
     * The receiver is registered before any enableBluetooth() call, so the STATE_ON broadcast that
     * triggers scanning is not missed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bluetooth_device_list);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        mHandler = new Handler();
        lv_bleList = findViewById(R.id.lv_bleList);
        srlRefresh = findViewById(R.id.srlRefresh);

        adapter = new DeviceAdapter(this);

        lv_bleList.setLayoutManager(new LinearLayoutManager(this));
        lv_bleList.addItemDecoration(new VDeviderDecoration(1, getResources().getColor(R.color.black)));
        lv_bleList.setAdapter(adapter);
        adapter.setOnItemClickListener(new DeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BleDevice device) {
                Intent intent = new Intent(getBaseContext(), DevicePanelNewActivity.class);

                // The advertised service UUID decides the device type and panel
                List<ParcelUuid> uuids = ScanRecordUtil.parseFromBytes(device.getScanRecord()).getServiceUuids();
                // Each UUID string is tested against three markers in order. A later match
                // replaces both App.device_type and the intent, so the last matching UUID in the
                // list decides. For example, a device listing a "1001" UUID and then an "ffe0"
                // UUID ends as OLD_DEVICE with DevicePanelActivity. With no match or a null list,
                // the default DevicePanelNewActivity intent is used without "enfore_dfu", and
                // App.device_type keeps its previous value.
                if (uuids != null) {
                    for (ParcelUuid uuid : uuids) {
                        Log.i("Bluetooth", "uuid:" + uuid.toString());
                        // A reassigned intent drops any extras put on the earlier one, which is
                        // why each branch sets "enfore_dfu" again.
                        if (uuid.toString().contains("1001")) {
                            App.device_type = App.IOT_DEVICE;
                            intent = new Intent(getBaseContext(), DevicePanelNewActivity.class);
                            intent.putExtra("enfore_dfu", false);
                        }
                        if (uuid.toString().contains("fe59")) {
                            App.device_type = App.IOT_DFU_DEVICE;
                            intent = new Intent(getBaseContext(), DevicePanelNewActivity.class);
                            intent.putExtra("enfore_dfu", true);

                        }
                        if (uuid.toString().contains("ffe0") || uuid.toString().contains("FFE0")) {
                            App.device_type = App.OLD_DEVICE;
                            intent = new Intent(getBaseContext(), DevicePanelActivity.class);
                            intent.putExtra("enfore_dfu", false);

                        }
                    }
                }

                // These extras are added after the loop, so they land on whichever intent the loop
                // chose last.
                intent.putExtra("DEVICE_NAME", device.getName());
                intent.putExtra("DEVICE_ADDRESS", device.getMac());
                intent.putExtra("BleDevice", device);
                DeviceScanActivity.this.startActivity(intent);
            }
        });

        // A swipe disconnects all devices and cancels any running scan. Exceptions are only
        // logged, so the refresh goes on to clear the list and run the same enable-or-scan branch
        // used elsewhere.
        srlRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    BleManager.getInstance().disconnectAllDevice();
                    BleManager.getInstance().cancelScan();
                } catch (Exception ex) {
                    LogUtils.e(ex.getMessage());
                }
                adapter.clearData();
                if (!BleManager.getInstance().isBlueEnable()) {
                    BleManager.getInstance().enableBluetooth();
                    srlRefresh.setRefreshing(false);
                } else {
                    scanDevice();
                }
            }
        });

        // The permission chain is asynchronous, so this returns before any dialog is answered, and
        // the Bluetooth check below runs at once.
        locationPermissionDialogShow();


        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth();
            srlRefresh.setRefreshing(false);
        } else {
            scanDevice();
        }
    }

    /**
     * The scan is cancelled before the receiver is unregistered. A failure is logged and does not
     * stop unregistering, which pairs with the registerReceiver call in onCreate.
     */
    @Override
    protected void onDestroy() {
        try {
            BleManager.getInstance().cancelScan();
        } catch (Exception ex) {
            LogUtils.e(ex.getMessage());
        }
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Starts a scan under the rule set in initBleManager. A failed start hides the spinner and
     * returns without clearing the list. A successful start clears the old entries and sets
     * mScanning. Results are filtered one by one in onScanning.
     */
    private void scanDevice() {
        if (srlRefresh != null) srlRefresh.setRefreshing(true);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if (!success) {
                    if (srlRefresh != null) srlRefresh.setRefreshing(false);
                    return;
                }
                adapter.clearDevices();
                mScanning = true;
            }
            @Override
            public void onScanning(BleDevice result) {
                // Keeps only results with a non-empty name and an RSSI magnitude below 100. For
                // example, -72 passes, while -100 and -105 are dropped.
                if (100>Math.abs(result.getRssi())&&!StringUtils.isEmpty(result.getName())) {

                    List<ParcelUuid> uuids = ScanRecordUtil.parseFromBytes(result.getScanRecord()).getServiceUuids();
                    if (uuids != null) {
                        // addDevice may be called more than once for one result, once per matching
                        // UUID and marker. "ffe0" is checked in both cases, while the other two
                        // markers are matched case-sensitively.
                        for (ParcelUuid uuid : uuids) {
                            Log.i("Bluetooth", "uuid:" + uuid.toString());
                            if (uuid.toString().contains("1001")){
                                adapter.addDevice(result);
                            }
                            if (uuid.toString().contains("fe59")){
                                adapter.addDevice(result);
                            }
                            if (uuid.toString().contains("ffe0")||uuid.toString().contains("FFE0")){
                                adapter.addDevice(result);
                            }
                        }
                    }
                }
                // Runs for every result, including filtered ones, so the spinner disappears with
                // the first advertisement even though scanning continues until the timeout.
                if (srlRefresh != null) srlRefresh.setRefreshing(false);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                mScanning = false;
                if (srlRefresh != null) srlRefresh.setRefreshing(false);
            }
        });

    }

    /**
     * Orders devices by RSSI, strongest first, through an unchecked cast of both arguments, so any
     * non-BleDevice argument throws ClassCastException.
     */
    class BleDeviceComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            BleDevice deviceInfo1 = (BleDevice) o1;
            BleDevice deviceInfo2 = (BleDevice) o2;
            // The comparison is reversed (second against first). For RSSI -40 against -80, -80
            // compared with -40 is negative, so the -40 device sorts first.
            Double o11 = new Double(deviceInfo1.getRssi());
            Double o22 = new Double(deviceInfo2.getRssi());
            // descending order
            return o22.compareTo(o11);
        }
    }

}
