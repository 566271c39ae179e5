/*
 * Shows a live dashboard for one BLE scooter and keeps its link alive. onCreate binds BleService,
 * registers a receiver for GATT broadcasts and starts a Timer whose 200 ms ticks go to a
 * main-thread Handler. Each tick retries the connection, repeats the token request, or, once the
 * token is accepted, redraws the gauges and queries vehicle data. The receiver sets btConnected
 * and connectCanSend and feeds incoming bytes to the shared static IoTBluetooth parser, whose
 * fields panel_update reads. After the link comes up, LoadButtonList binds up to 16 radio buttons
 * to device commands or other screens, and finish and onDestroy release the service and timer.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.exception.BleException;
import com.pelvivo.view.BatteryView;
import com.raltanex.app.App;
import com.raltanex.app.AppCMD;
import com.raltanex.bean.CMDBean;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.services.BleService;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Unit;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one polling timer and one receiver registration at a time; the lifecycle methods cancel
 * and recreate the timer and guard the receiver registration.
 */
public class DevicePanelNewActivity extends Activity {
    private final static String TAG = "RaltaNex";
    /**
     * Static, so the static send helpers and any code without an instance see the same device
     * name, address, service and protocol object.
     */
    public static String mDeviceName;
    public static String mDeviceAddress;
    /**
     * Assigned in onServiceConnected and set back to null by finish and onDestroy; the static send
     * helpers check it for null before use.
     */
    public static BleService mBleService;
    /**
     * One parser and command sender for the process; received bytes fill its fields (speed,
     * distances, SOC, temperature, token flag), and panel_update reads them.
     */
    public static IoTBluetooth iotProtocol = new IoTBluetooth();
    private ImageView imageViewBack;
    private ImageView imageView;
    /**
     * Bar gauges redrawn on each polling tick by panel_update.
     */
    private BatteryView progress_temperature;
    private BatteryView progress_speedView;
    private BatteryView progress_battery;
    /**
     * Read once in onCreate from shared preferences; the value "Meiles", in any case, switches
     * displayed distances and speed to miles.
     */
    private String SpeedUnit;
    /**
     * Most recently created instance, assigned in onCreate and returned by
     * getDevicePanNewActivity; nothing in this class clears it.
     */
    private static DevicePanelNewActivity mDevicePanelActivity;
    /**
     * Polling timer. A cancelled Timer cannot be rescheduled, so startTimer always builds a new
     * one, and onResume cancels the old one first.
     */
    private Timer timer;
    /**
     * Number of names in ButtonList after LoadButtonList; it stays 0 until then, which makes
     * showAllButton hide every slot.
     */
    private int ButtonListSize;
    private int PanelRunTimes = 0;
    /**
     * Sixteen layout slots, filled in order from ButtonList; this caps how many feature buttons
     * can be shown.
     */
    Integer[] ary_radiobutton_id = {R.id.radiobutton1, R.id.radiobutton2, R.id.radiobutton3, R.id.radiobutton4, R.id.radiobutton5, R.id.radiobutton6, R.id.radiobutton7, R.id.radiobutton8, R.id.radiobutton9, R.id.radiobutton10, R.id.radiobutton11, R.id.radiobutton12, R.id.radiobutton13, R.id.radiobutton14, R.id.radiobutton15, R.id.radiobutton16};
    public static DevicePanelNewActivity getDevicePanNewActivity() {
        return mDevicePanelActivity;
    }
    /**
     * The three version fields are filled when the settings icon is tapped and are forwarded to
     * the detail and firmware screens.
     */
    protected String HardwareVersion = null;
    protected String SoftwareVersion = null;
    protected String SN = null;
    /**
     * Last speed drawn, in display units; it becomes the start angle of the next needle rotation.
     */
    private double beforeSpeed = 0.0;
    /**
     * Timer ticks spent waiting for the link; it feeds the title counter and the 150-tick timeout
     * and is reset on ACTION_GATT_CONNECTED.
     */
    private int ConnectedTimes = 0;
    /**
     * Ticks spent requesting a token after the link is up; 100 ticks at 200 ms, about 20 s, open
     * the timeout dialog.
     */
    private int ConnectedTimesHW = 0;

    /**
     * btConnected and connectCanSend are set true on ACTION_GATT_CONNECTED and false on disconnect
     * or connect failure; the timer handler branches on both.
     */
    public boolean btConnected = false;
    private boolean connectCanSend = false;
    protected String stringReceiveBuffer = "";
    /**
     * Maps each slot name to its RadioButton. Unused slots are keyed by their index as text, and a
     * repeated name keeps only the last button.
     */
    Map<String, RadioButton> buttonMap = new HashMap<String, RadioButton>();
    /**
     * Links the activity to the locally bound BleService. bindService in onCreate returns before
     * the link exists, so the first connectDevice call normally happens here.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast requires the binder to be BleService.LocalBinder, which holds when the
            // service runs in this process.
            mBleService = ((BleService.LocalBinder) service).getService();
            if (!mBleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // finish() clears mBleService when initialization failed
            if (mBleService != null) {
                mBleService.connectDevice(mDeviceAddress);
                Log.i(TAG, "Connect to 1: " + mDeviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the bound service is lost unexpectedly; the link is dropped
            // before the reference is cleared.
            mBleService.disconnectDevice();
            mBleService = null;
        }
    };

    /**
     * Forwards raw bytes to the bound service; when no service is bound, the bytes are dropped
     * without any error.
     */
    public static void iot_send_data(byte[] data) {
        if (mBleService != null) {
            mBleService.iot_send_data(data);
        }
    }

    /**
     * Same null guard as iot_send_data, but forwards to the service's update path.
     */
    public static void iot_update_data(byte[] data) {
        if (mBleService != null) {
            mBleService.iot_update_data(data);
        }
    }

    /**
     * Asks FastBle to negotiate a new MTU with the current device. It does nothing when
     * App.currentBleDevice is null, and both outcome callbacks only log.
     */
    public static void iot_ble_set_mtu(int mtu) {
        if (App.currentBleDevice != null) {
            BleManager.getInstance().setMtu(App.currentBleDevice, mtu, new BleMtuChangedCallback() {
                @Override
                public void onSetMTUFailure(BleException exception) {
                    LogUtils.e(exception.toString());
                }

                @Override
                public void onMtuChanged(int mtu) {
                    LogUtils.i("", mtu);
                }
            });
        }
    }

    /**
     * Registered without a Handler, so it runs on the main thread. It turns BleService broadcasts
     * into the flags, counters and parser input that the timer reads.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            System.out.println("action = " + action);
            // A new link clears both retry counters and enables sending. LoadButtonList runs on
            // every connect, rebinding all sixteen slots and reading the cruise and no-skate state
            // at that moment.
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                btConnected = true;
                ConnectedTimes = 0;
                ConnectedTimesHW = 0;
                btConnected = true;
                App.ble_connect_flag = true;
                connectCanSend = true;
                LoadButtonList();
                showAllButton(true);
                // Devices in DFU mode are not stored as the last device.
                if (App.device_type != App.IOT_DFU_DEVICE) {
                    App.LastBleDevice = App.currentBleDevice;
                }
            } else if ("ACTION_GATT_CONNECTED_FAIL".equals(action)) {
                App.ble_connect_flag = false;
                btConnected = false;
                connectCanSend = false;
                App.LastBleDevice = null;
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                btConnected = false;
                connectCanSend = false;
                App.LastBleDevice = null;
                updateConnectionState(getResources().getString(R.string.Disconnected));
            } else if ("ACTION_NOTIFY_SUCCESS".equals(action)) {
                try {
                    iotProtocol.sendCMDToDevice(AppCMD.tokenCMDBean);
                } catch (Exception e) {
                    Util.showTips(DevicePanelNewActivity.this, "Exception = " + e.getMessage());
                }

            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                final byte[] data = intent.getByteArrayExtra("EXTRA_DATA");
                normal_time_out = 0;
                iotProtocol.dataUnsolveProcess(data);
            } else if ("ACTION_WRITE_FAIL".equals(action)) {
                App.ble_connect_flag = false;
            } else {
                updateConnectionState(action);
            }
        }
    };

    // onCreate and onResume both register: the receiver is registered once until onPause
    private boolean IsGattUpdateRegister = false;

    /**
     * Android 13 (TIRAMISU) added the flags overload; RECEIVER_NOT_EXPORTED keeps broadcasts from
     * other apps out while the app's own broadcasts still arrive.
     */
    private void registerGattUpdateReceiver() {
        if (IsGattUpdateRegister) return;
        IsGattUpdateRegister = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * Lists every action onReceive handles, plus services-discovered; a new action sent by
     * BleService must be added here, or the receiver never sees it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_GATT_CONNECTED_FAIL");
        intentFilter.addAction("ACTION_NOTIFY_SUCCESS");
        intentFilter.addAction("ACTION_WRITE_FAIL");
        return intentFilter;
    }

    /**
     * Ticks since the last ACTION_DATA_AVAILABLE; above 5, about 1.2 s at 200 ms per tick, the
     * token flag is dropped and the handshake restarts.
     */
    private int normal_time_out = 0;
    /**
     * Counts status polls; every sixth poll sends the ride-mode query instead of vehicleInfo1.
     */
    private int check_ridemode_cont = 0;

    /**
     * Created on the main thread with its Looper, so the TimerTask's messages are handled there
     * and may update views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            // Message 1 is the 200 ms tick posted by startTimer.
            if (message.what == 1) {
                // In the disconnected branch the buttons are hidden, and connectDevice is retried
                // when ConnectedTimes is a multiple of 5, at ticks 0, 5, 10 and so on, about once
                // per second.
                if (!btConnected) {
                    Log.d(TAG, "\u5b9a\u65f6\u5668\u67e5\u8be2\u5230   \uff1abtConnected==" + String.valueOf(btConnected));
                    showAllButton(false);
                    if (ConnectedTimes % 5 == 0) {
                        if (mBleService != null) {
                            Log.i(TAG, "Connect to 3: " + mDeviceAddress);
                            mBleService.connectDevice(mDeviceAddress);
                        }
                    }
                    // The post-increment shows the old count, so the title reads Connecting0,
                    // Connecting1 and onward while ConnectedTimes advances.
                    updateConnectionState(getResources().getString(R.string.Connecting) + "" + Integer.toString(ConnectedTimes++));
                    Log.d(TAG, "Connect " + mDeviceAddress);
                    // show_bluetooth_error_tips calls onDestroy, which cancels the timer, so the
                    // 150-tick limit ends the polling.
                    if (ConnectedTimes >= 150) //30sec
                    {
                        show_bluetooth_error_tips();
                    }
                } else if (connectCanSend) {
                    if (iotProtocol.get_token_success) {
                        updateConnectionState(mDeviceName);
                        panel_update();
                        // Polling starts only once the parser has filled sn_number.
                        if (iotProtocol.sn_number != null) {
                            check_ridemode_cont++;
                            if (check_ridemode_cont > 5) {
                                check_ridemode_cont = 0;
                                // Byte 3 of the ride-mode bean is set to 0 for this query; the
                                // ride-setting buttons write 0x08 into the same index before they
                                // send.
                                AppCMD.rideModeCMDBean.getCmd()[3] = 0;
                                iotProtocol.sendCMDToDevice(AppCMD.rideModeCMDBean);
                            } else {
                                iotProtocol.sendCMDToDevice(AppCMD.vehicleInfo1CMDBean);
                            }
                        }
                        // Example: if data arrives every tick, this stays at 0 or 1; after six
                        // silent ticks it reaches 6, the flag drops, and the next tick sends
                        // tokenCMDBean again.
                        normal_time_out++;
                        if (normal_time_out > 5) {
                            iotProtocol.get_token_success = false;
                        }
                    } else {
                        // Resent on every tick, five times a second, until the parser sets
                        // get_token_success.
                        iotProtocol.sendCMDToDevice(AppCMD.tokenCMDBean);
                        updateConnectionState(getResources().getString(R.string.Connecting) + "" + Integer.toString(ConnectedTimesHW++));
                        if (ConnectedTimesHW >= 100)
                        {
                            show_bluetooth_error_tips();
                        }
                    }
                } else {
                    // Reached when btConnected is true but connectCanSend is false.
                    updateConnectionState(getResources().getString(R.string.Connecting) + "");
                }
            }
            super.handleMessage(message);
        }
    };

    private String HexString_Select_05Speed = "";

    private String HexString_Select_08Mode = "";

    /**
     * bindService returns before the service is connected, so the device connect happens in
     * onServiceConnected; preferences and the token flag are set before startTimer so the first
     * tick sees them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_panel);
        // AppCMD.init runs before any tick or button sends AppCMD beans. The token flag is cleared
        // so a fresh handshake is required for this screen.
        AppCMD.init();
        iotProtocol.get_token_success = false;
        mDevicePanelActivity = this;

        SharedPreferencesClass SPC = new SharedPreferencesClass(this);
        SpeedUnit = SPC.read_data("SpeedUnit");
        // Only the stored text "Meiles", in any case, selects miles; any other value keeps
        // kilometres and blank unit labels.
        if (SpeedUnit.equalsIgnoreCase("Meiles")) {
            iotProtocol.scooterPara.miles_enable = true;
            ((TextView) findViewById(R.id.tv_UnitSpeed)).setText("");
            ((TextView) findViewById(R.id.tv_UnitAllways)).setText("(Meiles)");
            ((TextView) findViewById(R.id.tv_UnitNowways)).setText("(Meiles)");
        } else {
            iotProtocol.scooterPara.miles_enable = false;
            ((TextView) findViewById(R.id.tv_UnitSpeed)).setText("");
            ((TextView) findViewById(R.id.tv_UnitAllways)).setText("");
            ((TextView) findViewById(R.id.tv_UnitNowways)).setText("");
        }
        // Keeps the display on while the panel is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Intent intent = getIntent();
        // The build's strKey resource picks a fixed device title; only unmatched keys use the
        // DEVICE_NAME extra.
        if (getResources().getString(R.string.strKey).equals("norway"))
            mDeviceName = "";
        else if (getResources().getString(R.string.strKey).equals(""))
            mDeviceName = "MAX S2";
        else if (getResources().getString(R.string.strKey).equals("efox")) {
            mDeviceName = "";
            ScrollView dpanel_scview_efox = (ScrollView) findViewById(R.id.DevicePanelScroll);
            // Returning true consumes every touch, so this build's panel does not scroll.
            dpanel_scview_efox.setOnTouchListener(
                    new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent pEvent) {
                            return true;
                        }
                    });
        } else if (getResources().getString(R.string.strKey).equals("zinc")) {
            mDeviceName = "ZINC VELOCITY PLUS";
        } else {
            mDeviceName = intent.getStringExtra("DEVICE_NAME");
        }
        // The address from the launching intent is used for every later connect attempt.
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        Intent gattServiceIntent = new Intent(DevicePanelNewActivity.this, BleService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerGattUpdateReceiver();
        // A forced DFU goes straight to the firmware screen with request code 2. HardwareVersion,
        // SoftwareVersion and SN are still null here, because only the settings-icon tap fills
        // them.
        if (intent.getBooleanExtra("enfore_dfu", false)) {
            Intent intent2 = new Intent(DevicePanelNewActivity.this, DeviceFirmwareUpdateNewActivity.class);
            intent2.putExtra("HardwareVersion", HardwareVersion);
            intent2.putExtra("SoftwareVersion", SoftwareVersion);
            intent2.putExtra("", SN);
            intent2.putExtra("Activity", "DevicePanelNewActivity");
            intent2.putExtra("enfore_dfu", true);
            startActivityForResult(intent2, 2);
        } else if (mBleService != null) {
            Log.i(TAG, "Connect to 1: " + mDeviceAddress);
            mBleService.connectDevice(mDeviceAddress);
        }
        updateConnectionState(getResources().getString(R.string.Connecting));
        // ButtonListSize is still 0 here, so every slot stays invisible until LoadButtonList runs.
        showAllButton(false);
        progress_speedView = (BatteryView) findViewById(R.id.deviceinfo_progress_speed);
        progress_temperature = (BatteryView) findViewById(R.id.progress_temperature);
        progress_battery = (BatteryView) findViewById(R.id.progress_battery);
        imageView = (ImageView) findViewById(R.id.deviceinfo_image_three);
        imageViewBack = (ImageView) findViewById(R.id.deviceinfos_back);
        findViewById(R.id.deviceinfos_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DevicePanelNewActivity.this, DeviceDetailActivity.class);
                SN = iotProtocol.sn_number;
                // Version strings are built at tap time as the hard version, a dot, then the
                // firmware version; for example, 3 and 12 give "3.12".
                HardwareVersion = App.ecu_hardversion + "" + "." + App.ecu_firmwareversion;
                SoftwareVersion = App.iot_hardversion + "" + "." + App.iot_firmwareversion;
                intent.putExtra("DEVICE_NAME", mDeviceName);
                intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
                // Sent as the text "TRUE" or "FALSE".
                intent.putExtra("Connect_Status", String.valueOf(connectCanSend).toUpperCase());
                intent.putExtra("SoftwareVersion", SoftwareVersion);
                intent.putExtra("HardwareVersion", HardwareVersion);
                intent.putExtra("", SN);
                startActivity(intent);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            // Keeps the uptime of the last four taps, oldest first: each tap shifts the entries
            // left by one and stores the newest at index 3.
            long[] mHints = new long[4];

            @Override
            public void onClick(View v) {
                System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                mHints[mHints.length - 1] = SystemClock.uptimeMillis();
            }
        });
        findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMainActivity();
            }
        });
        new Handler();
        startTimer();
    }

    /**
     * Closes the activity, which releases the service through finish, then ends the process.
     */
    public void SystemExit() {
        finish();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The first tick comes after 1 s, then one every 200 ms. run executes on the Timer's own
     * thread, so it only posts message 1 to the main-thread handler.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }, 1000, 200);
    }

    /**
     * Calling onDestroy first disconnects and unbinds the service and cancels the timer, so
     * retries stop while the dialog shows; OK opens the scan screen and exits the process.
     */
    public void show_bluetooth_error_tips() {
        onDestroy();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        builder.setTitle(getResources().getString(R.string.Notice));
        builder.setMessage(getResources().getString(R.string.bluetooth_connect_timeout_tips));
        builder.setPositiveButton(getResources().getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(DevicePanelNewActivity.this, DeviceScanActivity.class);
                        startActivity(intent);
                        SystemExit();
                    }
                }
        );
        builder.show();
    }

    /**
     * Blocks the calling thread for ms milliseconds; an interrupt is printed and swallowed, so the
     * call can return early.
     */
    public void delay(int ms) {
        try {
            Thread.currentThread();
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the text change to the UI thread, so the timer, receiver and dialogs can all call it.
     */
    private void updateConnectionState(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView connectionStatusTextView = (TextView) findViewById(R.id.deviceinfos_title);
                connectionStatusTextView.setText(name);
            }
        });
    }

    /**
     * Reorders three stored device names. A match in slot 0 swaps slots 0 and 1, a match in slot 2
     * swaps slots 1 and 2, a match only in slot 1 changes nothing, and no match writes bt_name
     * into slot 1. Matching ignores case, and slot 0 is checked first. Example: A, B, C with
     * bt_name C becomes A, C, B.
     */
    void update_device_main_ativity(String bt_name) {
        SharedPreferencesClass SPC = new SharedPreferencesClass(this);
        String s0 = SPC.read_data("DeviceMainActivityImageView0");
        String s1 = SPC.read_data("DeviceMainActivityImageView1");
        String s2 = SPC.read_data("DeviceMainActivityImageView2");
        if (s0.equalsIgnoreCase(bt_name) || s1.equalsIgnoreCase(bt_name) || s2.equalsIgnoreCase(bt_name)) {
            if (s0.equalsIgnoreCase(bt_name)) {
                SPC.wirte_data("DeviceMainActivityImageView0", s1);
                SPC.wirte_data("DeviceMainActivityImageView1", s0);
            } else if (s2.equalsIgnoreCase(bt_name)) {
                SPC.wirte_data("DeviceMainActivityImageView1", s2);
                SPC.wirte_data("DeviceMainActivityImageView2", s1);
            }
        } else {
            SPC.wirte_data("DeviceMainActivityImageView1", bt_name);
        }
    }

    /**
     * Converts the protocol's hundredths into display units, then redraws the text fields, the
     * needle and the three gauges.
     */
    void panel_update() {
        double LH_Speed = 0;
        double AllMiles = 0;
        double NowMiles = 0;
        // total distance
        AllMiles = iotProtocol.total_trip_distance / 100.0;
        if (SpeedUnit.equalsIgnoreCase("Meiles")) {
            AllMiles = Unit.km2miles(AllMiles);
        }
        String Text = String.format("", AllMiles);
        ((TextView) findViewById(R.id.tv_allways)).setText(Text);
        // speed
        LH_Speed = iotProtocol.speed;
        // Speed arrives in hundredths, so 2500 becomes 25.0. The text shows the absolute value,
        // while the needle and gauge use the signed value.
        LH_Speed = LH_Speed / 100.0;
        if (SpeedUnit.equalsIgnoreCase("Meiles"))
            LH_Speed = Unit.Kmh2Mph(LH_Speed);
        Text = String.format("", Math.abs(LH_Speed));
        ((TextView) findViewById(R.id.tv_speed)).setText(Text);
        // trip
        NowMiles = iotProtocol.trip_distance / 100.0;
        if (SpeedUnit.equalsIgnoreCase("Meiles")) {
            NowMiles = Unit.km2miles(NowMiles);
        }
        Text = String.format("", NowMiles);
        ((TextView) findViewById(R.id.tv_nowways)).setText(Text);
        // battery
        int batRemain = iotProtocol.bms_soc;
        Text = String.valueOf(batRemain);
        ((TextView) findViewById(R.id.tv_battery)).setText(Text + "%");
        Text = String.valueOf((double) iotProtocol.ecu_temp) + "";
        ((TextView) findViewById(R.id.tv_temperature)).setText(Text);
        imageView.clearAnimation();
        // 30 display units make a full turn, so 15 maps to 180 degrees. The needle animates from
        // the previous reading, which is why beforeSpeed is stored afterwards; the angles are cut
        // to int.
        float fromDegrees = (float) (beforeSpeed * 360.0 / 30);
        float toDegrees = (float) (360.0 * LH_Speed / 30);
        final RotateAnimation rotateAnimation = new RotateAnimation((int) fromDegrees, (int) toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // setFillAfter leaves the needle at the end angle once the 500 ms rotation finishes.
        rotateAnimation.setFillAfter(true);
        imageView.startAnimation(rotateAnimation);
        beforeSpeed = LH_Speed;
        // Scaled so that 30 units fill the gauge: 15 gives 50.
        progress_speedView.updateBattery((int) (LH_Speed * 100d / 30d));
        progress_temperature.updateBattery(iotProtocol.ecu_temp);
        progress_battery.updateBattery(iotProtocol.bms_soc);
    }

    /**
     * Default names; LoadButtonList replaces this list in every branch before any slot is bound.
     */
    List<String> ButtonList = Arrays.asList("light", "throttle_brake_alignment", "mode", "speed", "color", "cruising", "horizontal_alignment", "human_push", "lock", "professional_player", "remote_control", "setting", "buzzer", "firmware_update");

    /**
     * Chooses slot names for the build's strKey, then binds all 16 slots. The == tests work
     * because every name is a string literal, and equal literals share one interned String.
     * Fallback names from String.valueOf(i) match no branch and get the generic handler.
     */
    private void LoadButtonList() {
        if (getResources().getString(R.string.strKey).equals("raltanex")
                || getResources().getString(R.string.strKey).equals("google"))
            ButtonList = Arrays.asList("light", "mode", "buzzer", "speed", "setting", "lock", "cruising", "horizontal_alignment", "firmware_update");
        else if (getResources().getString(R.string.strKey).equals("efox"))
            ButtonList = Arrays.asList("lock", "setting", "speed", "firmware_update");
        else
            ButtonList = Arrays.asList("light", "mode", "buzzer", "speed", "setting", "lock", "firmware_update");
        // Called with an empty name, so it either reorders the slots when a stored name is empty
        // or writes an empty name into slot 1.
        update_device_main_ativity("");
        ButtonListSize = ButtonList.size();
        // More names than the 16 slots shows a tip and leaves every slot unbound.
        if (ButtonListSize > ary_radiobutton_id.length) {
            Util.showTips(this, "");
            return;
        }
        // Slot i takes the i-th name; with the seven-name list, slots 7 to 15 are named "7" to
        // "15".
        for (int i = 0; i < ary_radiobutton_id.length; i++) {
            final RadioButton radioButton = (RadioButton) findViewById(ary_radiobutton_id[i]);
            String temP = "";
            if (i < ButtonListSize) {
                temP = ButtonList.get(i);
            } else {
                temP = String.valueOf(i);
            }
            buttonMap.put(temP, radioButton);
            // The light toggle keeps its own is_on flag, which starts false, so the first tap
            // sends light_on.
            if (temP == "light") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_light);
                radioButton.setText(getResources().getString(R.string.PanelLight));
                // Each delay(100) blocks the thread running LoadButtonList, here the receiver's
                // main thread, for 100 ms.
                delay(100);
                if (getResources().getString(R.string.strKey).equals("efox"))
                    radioButton.setVisibility(View.INVISIBLE);
                else {
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        private boolean is_on;

                        @Override
                        public void onClick(View v) {
                            if (is_on) {
                                is_on = false;
                                radioButton.setChecked(false);
                                iotProtocol.sendCMDToDevice(new CMDBean(getString(R.string.Light_OFF), "light_off", new byte[]{}));
                            } else {
                                is_on = true;
                                radioButton.setChecked(true);
                                iotProtocol.sendCMDToDevice(new CMDBean(getString(R.string.Light_ON), "light_on", new byte[]{}));
                            }
                        }
                    });
                }
            } else if (temP == "color") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_color);
                radioButton.setText(getResources().getString(R.string.PanelColor));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The screen opens 100 ms after the tap and the button is then
                            // unchecked, so it acts as a momentary button.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(DevicePanelNewActivity.this, DeviceColorActivity.class);
                                    startActivity(intent);
                                    radioButton.setChecked(false);
                                }
                            }, 100);
                        } catch (Exception e) {
                            Util.showTips(DevicePanelNewActivity.this, "Exception = " + e.getMessage());
                        }
                    }
                });
            } else if (temP == "cruising") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_cruising);
                radioButton.setText(getResources().getString(R.string.PanelCruising));
                // The initial check mark comes from cruise_enable at bind time.
                radioButton.setChecked(iotProtocol.scooterPara.cruise_enable);
                delay(100);

                radioButton.setOnClickListener(new View.OnClickListener() {
                    // push_on starts false, so the first tap sets cruise_enable true even when the
                    // button began checked.
                    private boolean push_on;

                    @Override
                    public void onClick(View v) {
                        if (push_on) {
                            push_on = false;
                            iotProtocol.scooterPara.cruise_enable = false;
                            radioButton.setChecked(false);
                        } else {

                            push_on = true;
                            radioButton.setChecked(true);
                            iotProtocol.scooterPara.cruise_enable = true;
                        }
                        // After the flag changes, UpdateRidemodeBean runs; byte 3 is then set to
                        // 0x08 and eight parameter bytes are copied to indices 4 to 11, so the
                        // command array needs at least 12 bytes.
                        iotProtocol.scooterPara.UpdateRidemodeBean();
                        byte[] bb =  AppCMD.rideModeCMDBean.getCmd();
                        bb[3] = 0x08;
                        System.arraycopy(iotProtocol.scooterPara.ridecmdbyte,0,bb,4,8);
                        iotProtocol.sendCMDToDevice(bb,"");
                    }
                });
            } else if (temP == "mode") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_mode);
                radioButton.setText(getResources().getString(R.string.PanelMode));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Handler().postDelayed(new Runnable() {
                            // Starts from the device's current ride_mode; indices 0, 1 and 2 are
                            // economic, comfortable and sports.
                            private int select_index = 0;

                            @Override
                            public void run() {

                                select_index = iotProtocol.scooterPara.ride_mode;
                                radioButton.setChecked(false);

                                AlertDialog.Builder builder = new AlertDialog.Builder(DevicePanelNewActivity.this, R.style.dialog);
                                builder.setTitle(getResources().getString(R.string.Please_select));
                                String[] Items = new String[3];
                                Items[0] = getResources().getString(R.string.economic);
                                Items[1] = getResources().getString(R.string.comfortable);
                                Items[2] = getResources().getString(R.string.sports);
                                builder.setSingleChoiceItems(Items, select_index, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only records the choice; nothing is sent until OK is
                                        // pressed.
                                        select_index = which;
                                    }
                                });
                                builder.setPositiveButton(getResources().getString(R.string.OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                iotProtocol.scooterPara.ride_mode = select_index;
                                                iotProtocol.scooterPara.UpdateRidemodeBean();
                                                byte[] bb = AppCMD.rideModeCMDBean.getCmd();
                                                bb[3] = 0x08;
                                                System.arraycopy(iotProtocol.scooterPara.ridecmdbyte,0,bb,4,8);
                                                iotProtocol.sendCMDToDevice(bb,"");
                                                // The same settings frame goes out three times, at
                                                // 0, 50 and 100 ms after OK, with byte 3 written as
                                                // 0x08 before each send.
                                                handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        bb[3] = 0x08; // the timer's query may have set it to 0 meanwhile
                                                        iotProtocol.sendCMDToDevice(bb,"");
                                                        handler.postDelayed(new Runnable() {
                                                            public void run() {
                                                                bb[3] = 0x08;
                                                                iotProtocol.sendCMDToDevice(bb,"");
                                                            }
                                                        }, 50);
                                                    }
                                                }, 50);
                                            }
                                        }
                                );
                                builder.setNegativeButton(getResources().getString(R.string.Cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                builder.show();
                            }
                        }, 100);
                    }
                });
            } else if (temP == "speed") {
                radioButton.setText(getResources().getString(R.string.PanelSpeed));
                // Builds keyed norway get the disabled speed icon and no click handler.
                if (!getResources().getString(R.string.strKey).equals("norway")) {
                    SetRadioDraw(radioButton, R.drawable.selector_radiobtn_speed);
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new Handler().postDelayed(new Runnable() {
                                private int select_index = 0;

                                @Override
                                public void run() {
                                    // Index 0 means three_gear_enable is off, 1 means on.
                                    if (iotProtocol.scooterPara.three_gear_enable) {
                                        select_index = 1;
                                    } else {
                                        select_index = 0;
                                    }

                                    radioButton.setChecked(false);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(DevicePanelNewActivity.this, R.style.dialog);
                                    builder.setTitle(getResources().getString(R.string.sports) + " " + getResources().getString(R.string.Please_select));
                                    String Items[] = new String[2];
                                    Items[0] = getResources().getString(R.string.turn_off);
                                    Items[1] = getResources().getString(R.string.turn_on);
                                    builder.setSingleChoiceItems(Items, select_index, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            select_index = which;
                                        }
                                    });
                                    builder.setPositiveButton(getResources().getString(R.string.OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                    // The chosen index maps back, 0 clearing
                                                    // three_gear_enable and 1 setting it; the same
                                                    // triple send as the mode dialog follows.
                                                    if (select_index == 0) {
                                                        iotProtocol.scooterPara.three_gear_enable = false;
                                                    } else {
                                                        iotProtocol.scooterPara.three_gear_enable = true;
                                                    }
                                                    iotProtocol.scooterPara.UpdateRidemodeBean();
                                                    byte[] bb = AppCMD.rideModeCMDBean.getCmd();
                                                    bb[3] = 0x08;
                                                    System.arraycopy(iotProtocol.scooterPara.ridecmdbyte,0,bb,4,8);
                                                    iotProtocol.sendCMDToDevice(bb,"");
                                                    handler.postDelayed(new Runnable() {
                                                        public void run() {
                                                            bb[3] = 0x08; // the timer's query may have set it to 0 meanwhile
                                                            iotProtocol.sendCMDToDevice(bb,"");
                                                            handler.postDelayed(new Runnable() {
                                                                public void run() {
                                                                    bb[3] = 0x08;
                                                                    iotProtocol.sendCMDToDevice(bb,"");
                                                                }
                                                            }, 50);
                                                        }
                                                    }, 50);
                                                }
                                            }
                                    );
                                    builder.setNegativeButton(getResources().getString(R.string.Cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    );
                                    builder.show();
                                }
                            }, 100);
                        }
                    });
                } else
                    SetRadioDraw(radioButton, R.drawable.selector_radiobtn_speed_disable);
            } else if (temP == "gps") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_gps);
                radioButton.setText("GPS");
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                radioButton.setChecked(false);
                            }
                        }, 100);
                    }
                });
            } else if (temP == "horizontal_alignment") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_throttle_brake_alignment);
                radioButton.setText(getResources().getString(R.string.noskate_start));
                // The check mark mirrors noskate_start_enable at bind time; as with cruising,
                // push_on starts false, so the first tap enables it.
                radioButton.setChecked(iotProtocol.scooterPara.noskate_start_enable);
                delay(100);

                radioButton.setOnClickListener(new View.OnClickListener() {
                    private boolean push_on;

                    @Override
                    public void onClick(View v) {
                        if (push_on) {
                            push_on = false;
                            iotProtocol.scooterPara.noskate_start_enable = false;
                            radioButton.setChecked(false);
                        } else {
                            push_on = true;
                            radioButton.setChecked(true);
                            iotProtocol.scooterPara.noskate_start_enable = true;
                        }
                        iotProtocol.scooterPara.UpdateRidemodeBean();
                        byte[] bb =  AppCMD.rideModeCMDBean.getCmd();
                        bb[3] = 0x08;
                        System.arraycopy(iotProtocol.scooterPara.ridecmdbyte,0,bb,4,8);
                        iotProtocol.sendCMDToDevice(bb,"");
                    }
                });
            } else if (temP == "throttle_brake_alignment") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_throttle_brake_alignment);
                radioButton.setText(getResources().getString(R.string.PanelThrottleBrakeAlignment));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the throttle and brake screen after 100 ms, then unchecks the
                        // button.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(DevicePanelNewActivity.this, DeviceThrottleBrakeActivity.class);
                                startActivity(intent);
                                radioButton.setChecked(false);
                            }
                        }, 100);
                    }
                });
            } else if (temP == "human_push") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_human_push);
                radioButton.setText(getResources().getString(R.string.PanelPush));
                delay(100);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    private boolean is_on;

                    @Override
                    public void onClick(View v) {
                        // Toggles only the check mark; no command or parameter change is made in
                        // this handler.
                        if (is_on) {
                            is_on = false;
                            radioButton.setChecked(false);
                        } else {
                            is_on = true;
                            radioButton.setChecked(true);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 400);
                    }
                });
            } else if (temP == "lock") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_lock);
                radioButton.setText(getResources().getString(R.string.PanelLock));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    private boolean is_on;

                    @Override
                    public void onClick(View v) {
                        // The lock toggle uses its own is_on flag, which starts false, so the
                        // first tap sends lock_on.
                        if (is_on) {
                            is_on = false;
                            radioButton.setChecked(false);
                            iotProtocol.sendCMDToDevice(new CMDBean(getString(R.string.Lock_off), "lock_off", new byte[]{}));
                        } else {
                            is_on = true;
                            radioButton.setChecked(true);
                            iotProtocol.sendCMDToDevice(new CMDBean(getString(R.string.Lock_on), "lock_on", new byte[]{}));
                        }
                    }
                });
            } else if (temP == "professional_player") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_professional_player);
                radioButton.setText(getResources().getString(R.string.PanelProPlayer));
                delay(100);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    private boolean is_on;

                    @Override
                    public void onClick(View v) {
                        // Like the push button, this only flips the check mark.
                        if (is_on) {
                            is_on = false;
                            radioButton.setChecked(false);
                        } else {
                            is_on = true;
                            radioButton.setChecked(true);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 400);
                    }
                });
            } else if (temP == "remote_control") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_remote_control);
                radioButton.setText(getResources().getString(R.string.PanelRemote));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(DevicePanelNewActivity.this, DeviceRemoteActivity.class);
                                startActivity(intent);
                                radioButton.setChecked(false);
                            }
                        }, 100);
                    }
                });
            } else if (temP == "setting") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_setting);
                radioButton.setText(getResources().getString(R.string.PanelSetting));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(DevicePanelNewActivity.this, DeviceSettingNewActivity.class);
                                // Opens settings with request code 1; the firmware screen uses
                                // request code 2.
                                startActivityForResult(intent, 1);
                                radioButton.setChecked(false);
                            }
                        }, 100);
                    }
                });
            } else if (temP == "firmware_update") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_firmware_update);
                radioButton.setText(getResources().getString(R.string.PanelFirmware));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Passes the version strings last filled by a settings-icon tap;
                                // they are null if that icon was never tapped.
                                Intent intent = new Intent(DevicePanelNewActivity.this, DeviceFirmwareUpdateNewActivity.class);
                                intent.putExtra("HardwareVersion", HardwareVersion);
                                intent.putExtra("SoftwareVersion", SoftwareVersion);
                                intent.putExtra("", SN);
                                intent.putExtra("Activity", "DevicePanelNewActivity");
                                startActivityForResult(intent, 2);
                                radioButton.setChecked(false);
                            }
                        }, 100);
                    }
                });
            } else if (temP == "buzzer") {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_buzzer);
                radioButton.setText(getResources().getString(R.string.PanelFind));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap sends alarm_on once, and the check mark is cleared 100 ms
                        // later.
                        iotProtocol.sendCMDToDevice(new CMDBean(getString(R.string.Alarm_on), "alarm_on", new byte[]{}));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                radioButton.setChecked(false);
                            }
                        }, 100);
                    }
                });
            } else {
                // Any unmatched name, including the numeric fallbacks, gets the undefined icon and
                // shows its name; a tap only clears the check after 100 ms.
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_undefined);
                radioButton.setText(temP);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                radioButton.setChecked(false);
                            }
                        }, 100);
                    }
                });
            }
        }
    }

    /**
     * Re-syncs the cruising slot's check mark with cruise_enable and leaves every other slot
     * unchanged.
     */
    void UpdateAllButton(){
        for(int i=0;i<ary_radiobutton_id.length;i++)
        {
            final RadioButton radioButton = (RadioButton) findViewById(ary_radiobutton_id[i]);
            String temP = "";
            if(i<ButtonListSize)
                temP = ButtonList.get(i);
            else
                temP = String.valueOf(i);
            if (temP == "light") {
            } else {
                if (temP == "cruising") {
                    radioButton.setChecked(iotProtocol.scooterPara.cruise_enable);
                }
            }
        }
    }


    /**
     * flag shows or hides all slots and the settings icon, but slots at or beyond ButtonListSize
     * are always hidden and relabelled "Undef", whatever flag is.
     */
    void showAllButton(boolean flag) {
        for (int i = 0; i < ary_radiobutton_id.length; i++) {
            RadioButton radioButton = (RadioButton) findViewById(ary_radiobutton_id[i]);
            if (flag) {
                radioButton.setVisibility(View.VISIBLE);
                findViewById(R.id.deviceinfos_set).setVisibility(View.VISIBLE);
            } else {
                radioButton.setVisibility(View.INVISIBLE);
                findViewById(R.id.deviceinfos_set).setVisibility(View.INVISIBLE);
            }
            if (i >= ButtonListSize) {
                findViewById(ary_radiobutton_id[i]).setVisibility(View.INVISIBLE);
                radioButton.setText("Undef");
            }
        }
    }

    /**
     * setCompoundDrawables needs explicit bounds; the icon is scaled to 3/5 of its minimum size
     * with integer division, so 100x80 becomes 60x48.
     */
    private void SetRadioDraw(RadioButton prb, int resId) {
        Drawable drawa = getResources().getDrawable(resId);
        drawa.setBounds(0, 0, drawa.getMinimumWidth() * 3 / 5, drawa.getMinimumHeight() * 3 / 5);
        prb.setCompoundDrawables(null, drawa, null, null);
    }


    /**
     * onCreate already started a timer, so it is cancelled and replaced here, leaving one running;
     * the receiver guard likewise skips a second registration. A bound service reconnects to the
     * saved address.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (timer != null) {
            timer.cancel();
        }
        startTimer();
        registerGattUpdateReceiver();
        if (mBleService != null) {
            Log.i(TAG, "resume Connect to : " + mDeviceAddress);
            mBleService.connectDevice(mDeviceAddress);
        }
    }

    /**
     * Unregisters and clears the guard so the next onResume registers again; polling stops while
     * the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
        IsGattUpdateRegister = false;
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Releases the service and timer as well; the null checks let finish and onDestroy both run
     * without repeating the release. Because mBleService is static, this clears it for every user
     * of the class.
     */
    @Override
    public void finish() {
        super.finish();
        if (mBleService != null) {
            mBleService.disconnectDevice();
            mBleService.stopSelf();
            unbindService(mServiceConnection);
            mBleService = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (mBleService != null) {
            mBleService.disconnectDevice();
            mBleService.stopSelf();
            unbindService(mServiceConnection);
            mBleService = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }
    /**
     * Opens MainActivity with the extra test set to 1; finish then disconnects and unbinds the
     * service.
     */
    private void backToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("test",1);
        startActivity(intent);
        finish();
    }
    /**
     * The back key always goes to MainActivity instead of the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToMainActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
