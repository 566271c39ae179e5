/*
 * Binding BluetoothLeService starts a connection to the address from the starting intent, and GATT
 * broadcasts then drive btConnected and connectCanSend. A one-second Timer posts to handler, which
 * either counts reconnect ticks or sends POLL. Reply notifications collect in receive, which cuts
 * out AA..AC frames for RXD to decode into the text fields, gauges, dial rotation and error
 * screen. Feature buttons appear only after service discovery. The static instance lets other
 * screens write through writeHex, and release ends the link on finish or destroy.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvivo.view.BatteryView;
import com.raltanex.app.AppCMD;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Unit;
import com.greendrivenew.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Panel of the older controller (ffe0). It talks through BluetoothLeService, polls speed, total
 * mileage, battery, temperature and error once a second and opens the old-protocol screens.
 */
public class DevicePanelActivity extends Activity {
    private final static String TAG = "RaltaNex";
    // 01 F0 read of: 32 speed, 30 total mileage, 19 battery %, 25 temperature, 00 error
    private final static String POLL = "01 F0 05 32 30 19 25 00";
    /**
     * Must equal the count byte in POLL and the number of registers after it, because RXD reads
     * exactly this many from each reply.
     */
    private final static int POLL_REGISTERS = 5;
    /**
     * Set in onCreate and cleared in onDestroy, so other screens reach writeHex of the current
     * panel.
     */
    private static DevicePanelActivity mDevicePanelActivity;
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothLeService mBluetoothLeService;
    /**
     * True only if bindService succeeded, so release unbinds at most once.
     */
    private boolean mBound = false;
    private ImageView imageView;
    private BatteryView progress_temperature;
    private BatteryView progress_speedView;
    private BatteryView progress_battery;
    private String SpeedUnit;
    private Timer timer;
    private int ButtonListSize;
    /**
     * Handler ticks spent disconnected. Reset on GATT_CONNECTED and shown after the Connecting
     * text.
     */
    private int ConnectedTimes = 0;
    /**
     * Speed from the last reply, in the displayed unit. It is the start angle of the next dial
     * rotation.
     */
    private double beforeSpeed = 0.0;
    /**
     * btConnected follows the GATT link. connectCanSend turns true only after services are
     * discovered, and polling needs both.
     */
    private boolean btConnected = false;
    private boolean connectCanSend = false;
    /**
     * Hex text not yet cut into frames. Cleared in onResume so a piece left from before a pause
     * cannot join a new frame.
     */
    private String stringReceiveBuffer = "";
    /**
     * Error codes already shown, so each nonzero code opens the error screen once for this
     * activity's lifetime.
     */
    private final Set<String> shownErrorCodes = new HashSet<String>();
    /**
     * Sixteen button slots in layout order. ButtonList fills them from the front, so it may hold
     * at most 16 entries.
     */
    Integer[] ary_radiobutton_id = {R.id.radiobutton1, R.id.radiobutton2, R.id.radiobutton3, R.id.radiobutton4, R.id.radiobutton5, R.id.radiobutton6, R.id.radiobutton7, R.id.radiobutton8, R.id.radiobutton9, R.id.radiobutton10, R.id.radiobutton11, R.id.radiobutton12, R.id.radiobutton13, R.id.radiobutton14, R.id.radiobutton15, R.id.radiobutton16};
    /**
     * The order decides which slot each feature takes. The keys are matched again in
     * LoadButtonList and buttonIntent.
     */
    List<String> ButtonList = Arrays.asList("setting", "horizontal_alignment", "throttle_brake_alignment", "color", "firmware_update");

    public static DevicePanelActivity getDevicePanelActivity() {
        return mDevicePanelActivity;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // On failure the activity finishes, which runs release through the finish override.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // The first connect happens here. handler retries it every fifth tick while
            // disconnected.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Later writeHex calls and reconnect attempts then do nothing.
            mBluetoothLeService = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                btConnected = true;
                ConnectedTimes = 0;
                // The title switches from the connecting text to the device name.
                updateConnectionState(mDeviceName);
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                connectCanSend = true;
                // Buttons appear only now, not on connection, since commands need discovered
                // services.
                showAllButton(true);
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                btConnected = false;
                connectCanSend = false;
                // On its next tick handler hides the buttons and resumes counting reconnect ticks.
                updateConnectionState(getResources().getString(R.string.Disconnected));
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Each notification's hex text is appended to the receive buffer.
                receive(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    private void registerGattUpdateReceiver() {
        // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // from other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Created as a field on the main thread, so handleMessage runs there and may touch views even
     * though the Timer sends from its own thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                if (!btConnected) {
                    showAllButton(false);
                    // While disconnected, a new connect is issued at ticks 5, 10, 15 and so on.
                    // The title shows the running count on every tick.
                    if (++ConnectedTimes % 5 == 0 && mBluetoothLeService != null) {
                        Log.i(TAG, "Connect to : " + mDeviceAddress);
                        mBluetoothLeService.connect(mDeviceAddress);
                    }
                    updateConnectionState(getResources().getString(R.string.Connecting) + ConnectedTimes);
                } else if (connectCanSend) {
                    writeHex(BluetoothDataPacket.Pack(POLL));
                }
            }
            super.handleMessage(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_panel);
        // the IoT panel's trip-distance row: the controller's poll has no trip distance to fill it
        ((View) findViewById(R.id.tv_nowways).getParent()).setVisibility(View.GONE);
        // as the new panel: the command list and the app's AES key, for the debug console
        AppCMD.init();
        // Published before the service binds, so the debug screens can reach writeHex as soon as
        // they open.
        mDevicePanelActivity = this;

        // Any stored value other than "Meiles" (case ignored) keeps km/h and km. RXD checks the
        // same field when converting readings.
        SpeedUnit = new SharedPreferencesClass(this).read_data("SpeedUnit");
        if (SpeedUnit.equalsIgnoreCase("Meiles")) {
            ((TextView) findViewById(R.id.tv_UnitSpeed)).setText("MPH");
            ((TextView) findViewById(R.id.tv_UnitAllways)).setText("(Meiles)");
        } else {
            ((TextView) findViewById(R.id.tv_UnitSpeed)).setText("Km/h");
            ((TextView) findViewById(R.id.tv_UnitAllways)).setText("(Km)");
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra("DEVICE_NAME");
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        Intent gattServiceIntent = new Intent(DevicePanelActivity.this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection itself starts in
        // onServiceConnected.
        mBound = bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        updateConnectionState(getResources().getString(R.string.Connecting));
        // Must run before showAllButton, because it sets ButtonListSize, which limits how many
        // slots can ever show.
        LoadButtonList();
        showAllButton(false);
        progress_speedView = (BatteryView) findViewById(R.id.deviceinfo_progress_speed);
        progress_temperature = (BatteryView) findViewById(R.id.progress_temperature);
        progress_battery = (BatteryView) findViewById(R.id.progress_battery);
        imageView = (ImageView) findViewById(R.id.deviceinfo_image_three);
        findViewById(R.id.deviceinfos_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DevicePanelActivity.this, DeviceDetailActivity.class);
                intent.putExtra("DEVICE_NAME", mDeviceName);
                intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
                // Sent as the text "TRUE" or "FALSE" from connectCanSend.
                intent.putExtra("Connect_Status", String.valueOf(connectCanSend).toUpperCase());
                putVersions(intent);
                startActivity(intent);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            // Times of the last four taps, oldest first. The slots stay zero until four taps have
            // happened.
            long[] mHints = new long[4];

            @Override
            public void onClick(View v) {
                System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                // four taps within a second open the debug console
                if (mHints[0] > 0 && mHints[0] >= SystemClock.uptimeMillis() - 1000) {
                    // E.g. taps at 100, 400, 700 and 950 ms qualify, since 100 >= 950 - 1000.
                    // Clearing the array means the next opening needs four fresh taps.
                    mHints = new long[4];
                    Intent intent = new Intent(DevicePanelActivity.this, DeviceControlActivity.class);
                    putVersions(intent);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMainActivity();
            }
        });
    }

    /**
     * Writes hex text as bytes to the device; callable from any thread.
     */
    public void writeHex(String hex) {
        // Before onServiceConnected or after release, the write is silently dropped.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.writeHex(hex);
        }
    }

    public void SystemExit() {
        // finish runs release through the override before the process ends.
        finish();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void putVersions(Intent intent) {
        // Without a bound service no version extras are added, and the opened screen reads them as
        // absent.
        if (mBluetoothLeService != null) {
            intent.putExtra("HardwareVersion", mBluetoothLeService.HardwareRevision);
            intent.putExtra("SoftwareVersion", mBluetoothLeService.SoftwareRevision);
            intent.putExtra("SN", mBluetoothLeService.SerialNumber);
        }
    }

    /**
     * Notifications arrive in pieces of at most 20 bytes; frames are AA LEN payload CS AC.
     */
    private void receive(String data) {
        // Text is handled two characters per byte, with case-sensitive AA/AC tests, so this relies
        // on EXTRA_DATA being uppercase hex without separators.
        stringReceiveBuffer += data;
        // Four characters are needed to read AA and the length byte.
        while (stringReceiveBuffer.length() >= 4) {
            if (!stringReceiveBuffer.startsWith("AA")) {
                // Drops one byte at a time until the buffer starts with a frame's AA.
                stringReceiveBuffer = stringReceiveBuffer.substring(2);
                continue;
            }
            // A frame is LEN + 4 bytes (AA, LEN, payload, checksum, AC). E.g. LEN 0x10 needs (16 +
            // 4) * 2 = 40 characters.
            int end = (Integer.parseInt(stringReceiveBuffer.substring(2, 4), 16) + 4) * 2;
            if (stringReceiveBuffer.length() < end) {
                // An incomplete frame waits in the buffer for the next notification.
                return;
            }
            String frame = stringReceiveBuffer.substring(0, end);
            stringReceiveBuffer = stringReceiveBuffer.substring(end);
            // A frame whose last byte is not AC is consumed and dropped whole. The checksum byte
            // is not checked here.
            if (frame.endsWith("AC")) {
                RXD(frame);
            }
        }
    }

    /**
     * Reply to POLL: AA LEN 01 F0 01, then per register its length and little-endian value.
     */
    void RXD(String frame) {
        // The offset of 4 skips AA and LEN. Other replies are ignored.
        if (!frame.startsWith("01F001", 4)) {
            return;
        }
        int[] value = new int[POLL_REGISTERS];
        // 10 characters skip AA, LEN, 01, F0 and 01.
        int pos = 10;
        for (int i = 0; i < POLL_REGISTERS; i++) {
            // The last four characters are the checksum and AC. A register that would run into
            // them stops decoding, and nothing from that frame is shown.
            if (pos + 2 > frame.length() - 4) {
                return;
            }
            int len = Integer.parseInt(frame.substring(pos, pos + 2), 16) * 2;
            if (pos + 2 + len > frame.length() - 4) {
                return;
            }
            // The value bytes go through reverseHexString before hexStringToAlgorism turns them
            // into an int.
            value[i] = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket.reverseHexString(frame.substring(pos + 2, pos + 2 + len)));
            pos += 2 + len;
        }
        // speed in mm/s, signed
        double speed = Math.abs((short) value[0]) / 1000.0 * 3.6;
        // total mileage in m
        double mileage = value[1] / 1000.0;
        // E.g. a raw speed of 10000 mm/s gives 10000 / 1000 * 3.6 = 36 km/h. The short cast makes
        // 65535 read as -1, whose magnitude gives 0.0036. A mileage of 12345 m shows 12.3. Both
        // values are converted here, so beforeSpeed and the speed gauge below also work in miles.
        if (SpeedUnit.equalsIgnoreCase("Meiles")) {
            speed = Unit.Kmh2Mph(speed);
            mileage = Unit.km2miles(mileage);
        }
        ((TextView) findViewById(R.id.tv_speed)).setText(String.format("%.1f", speed));
        ((TextView) findViewById(R.id.tv_allways)).setText(String.format("%.1f", mileage));
        ((TextView) findViewById(R.id.tv_battery)).setText(value[2] + "%");
        // temperature in 0.1 °C
        double temperature = value[3] / 10.0;
        ((TextView) findViewById(R.id.tv_temperature)).setText(String.valueOf(temperature));
        // Cancels any unfinished turn, so the new one starts from beforeSpeed's angle.
        imageView.clearAnimation();
        // 30 speed units make a full turn, so 15 maps to 180 degrees.
        RotateAnimation rotateAnimation = new RotateAnimation((float) (beforeSpeed * 360.0 / 30), (float) (speed * 360.0 / 30),
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // Keeps the dial at the end angle after the 500 ms turn instead of snapping back.
        rotateAnimation.setFillAfter(true);
        imageView.startAnimation(rotateAnimation);
        beforeSpeed = speed;
        // Percent of 30 speed units, e.g. 15 gives 50. Temperature is passed in whole degrees,
        // e.g. 253 becomes 25, and battery as the raw percent.
        progress_speedView.updateBattery((int) (speed * 100d / 30d));
        progress_temperature.updateBattery((int) temperature);
        progress_battery.updateBattery(value[2]);
        // Two hex digits, e.g. 10 becomes "0A". Set.add returns false for a code seen before, so
        // each code opens the screen only once.
        String errorCode = String.format("%02X", value[4]);
        if (value[4] != 0 && shownErrorCodes.add(errorCode)) {
            Intent intent = new Intent(DevicePanelActivity.this, DeviceErrorActivity.class);
            intent.putExtra("ErrorCode", errorCode);
            startActivity(intent);
        }
    }

    private void startTimer() {
        timer = new Timer();
        // First tick after one second, then every second. The task only sends a message, so all
        // view work stays in handler on the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }, 1000, 1000);
    }

    private void updateConnectionState(final String name) {
        // Posted to the UI thread, so callers need not be on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.deviceinfos_title)).setText(name);
            }
        });
    }

    private Intent buttonIntent(String temP) {
        if (temP.equals("setting")) {
            // "hub" (case ignored) as the stored DeviceMainActivityImageView1 value selects the
            // hub settings screen.
            if (new SharedPreferencesClass(this).read_data("DeviceMainActivityImageView1").equalsIgnoreCase("hub")) {
                return new Intent(this, DeviceSettingHubActivity.class);
            }
            return new Intent(this, DeviceSettingActivity.class);
        } else if (temP.equals("horizontal_alignment")) {
            return new Intent(this, DeviceHorizontalActivity.class);
        } else if (temP.equals("throttle_brake_alignment")) {
            return new Intent(this, DeviceThrottleBrakeActivity.class);
        } else if (temP.equals("color")) {
            return new Intent(this, DeviceColorActivity.class);
        }
        // Any key not matched above, not only firmware_update, opens the firmware screen with the
        // versions and the caller's name.
        Intent intent = new Intent(this, DeviceFirmwareUpdateActivity.class);
        putVersions(intent);
        intent.putExtra("Activity", "DevicePanelActivity");
        return intent;
    }

    private void LoadButtonList() {
        ButtonListSize = ButtonList.size();
        for (int i = 0; i < ButtonListSize; i++) {
            // i indexes the 16 ids, so a longer ButtonList would run past the array.
            final RadioButton radioButton = (RadioButton) findViewById(ary_radiobutton_id[i]);
            final String temP = ButtonList.get(i);
            if (temP.equals("setting")) {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_setting);
                radioButton.setText(getResources().getString(R.string.PanelSetting));
            } else if (temP.equals("horizontal_alignment")) {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_throttle_brake_alignment);
                radioButton.setText(getResources().getString(R.string.PanelHorizontal));
            } else if (temP.equals("throttle_brake_alignment")) {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_throttle_brake_alignment);
                radioButton.setText(getResources().getString(R.string.PanelThrottleBrakeAlignment));
            } else if (temP.equals("color")) {
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_color);
                radioButton.setText(getResources().getString(R.string.PanelColor));
            } else {
                // Any other key likewise gets the firmware icon and label.
                SetRadioDraw(radioButton, R.drawable.selector_radiobtn_firmware_update);
                radioButton.setText(getResources().getString(R.string.PanelFirmware));
            }
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launches after 100 ms and then unchecks the button, so it does not stay
                    // selected on return.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(buttonIntent(temP));
                            radioButton.setChecked(false);
                        }
                    }, 100);
                }
            });
        }
    }

    void showAllButton(boolean flag) {
        for (int i = 0; i < ary_radiobutton_id.length; i++) {
            // Slots past the list stay INVISIBLE even when flag is true. INVISIBLE, unlike GONE,
            // keeps their layout space.
            findViewById(ary_radiobutton_id[i]).setVisibility(flag && i < ButtonListSize ? View.VISIBLE : View.INVISIBLE);
        }
        findViewById(R.id.deviceinfos_set).setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }

    private void SetRadioDraw(RadioButton prb, int resId) {
        Drawable drawa = getResources().getDrawable(resId);
        // Shrinks the drawable to 3/5 of its minimum size, e.g. 100x80 to 60x48, drawn above the
        // text.
        drawa.setBounds(0, 0, drawa.getMinimumWidth() * 3 / 5, drawa.getMinimumHeight() * 3 / 5);
        prb.setCompoundDrawables(null, drawa, null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        stringReceiveBuffer = "";
        registerGattUpdateReceiver();
        // A leftover timer is cancelled first, so only one ticks.
        if (timer != null) {
            timer.cancel();
        }
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. While paused, no broadcasts are handled and
        // polling stops.
        unregisterReceiver(mGattUpdateReceiver);
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Releasing here drops the link and timer as soon as the screen closes. Release's null and
        // flag checks turn the later onDestroy call into a no-op.
        release();
    }

    @Override
    protected void onDestroy() {
        release();
        // Leaves the static alone if another panel has already replaced this one.
        if (mDevicePanelActivity == this) {
            mDevicePanelActivity = null;
        }
        super.onDestroy();
    }

    private void release() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService = null;
        }
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void backToMainActivity() {
        // MainActivity starts first; finish then releases the link.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back behaves like the header's back button. Returning true consumes the key.
            backToMainActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
