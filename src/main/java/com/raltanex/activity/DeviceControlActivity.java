/*
 * Debug console for raw device traffic. Hex typed into tx_txd is sent AES-encrypted through
 * AESUtils, packed with BluetoothDataPacket.Pack, or packed with Pack_F0. Each result goes to the
 * panel activity's writeHex and is echoed in the tx_rxd log. A receiver, active only between
 * onResume and onPause, decrypts incoming data, logs it and extracts a token that the reset
 * command uses. Version and serial extras from the launch intent are forwarded to the firmware
 * update screen.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.raltanex.bluetooth.AESUtils;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.BluetoothPacket;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceControlActivity extends Activity {

    private final static String TAG = "RaltaNex";

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    protected EditText tx_rxd;
    protected EditText tx_txd;
    protected TextView tv_lenght;

    /**
     * Filled from launch extras; HardwareVersion must have at least three characters when the
     * firmware button is pressed.
     */
    private String HardwareVersion;
    private String SoftwareVersion;
    private String SN;
    /**
     * Null until the receiver matches a reply; reset uses whatever value it holds at click time.
     */
    private String Token;

    /**
     * Appends a minute:second stamp and the text, and shows half the string's character count,
     * prefix included; e.g. 40 characters show 20.
     */
    void showRXDwidget(String RXD) {
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat("mm:ss");
        String timeString = formatter.format(new Date());

        tx_rxd.append(timeString + ":" + "\n" + RXD + "\n");

        int lenght = RXD.length();
        tv_lenght.setText(lenght / 2 + "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去标题
        setContentView(R.layout.activity_gatt_services_characteristics);

        Intent intent = getIntent();
        HardwareVersion = intent.getStringExtra("HardwareVersion");
        SoftwareVersion = intent.getStringExtra("SoftwareVersion");
        SN = intent.getStringExtra("SN");

        // Back for DevicePanelActivity
        findViewById(R.id.deviceinfos_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        tv_lenght = (TextView) findViewById(R.id.tv_lenght);
        tx_rxd = (EditText) findViewById(R.id.tx_rxd);
        tx_txd = (EditText) findViewById(R.id.tx_txd);

        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // Spaces are removed before counting. An odd count or more than 40 characters
                // shows NG, otherwise OK; e.g. "16 5A 01" counts 6 and shows OK. It only labels
                // the input and never blocks sending.
                String a = arg0.toString().replaceAll(" ", "");
                int length = a.length();
                if (length % 2 == 1 || length > 40) {
                    ((TextView) findViewById(R.id.tv_tx_length)).setText("length="
                            + String.valueOf(length) + "/NG");
                } else {
                    ((TextView) findViewById(R.id.tv_tx_length)).setText("length="
                            + String.valueOf(length) + "/OK");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        };
        tx_txd.addTextChangedListener(mTextWatcher);

        // 演示内容初始化
        tx_rxd.setText("");
        // This setText fires the watcher, so the label starts at "length=32/OK".
        tx_txd.setText("165A0100000000000000000000000000");

        tv_lenght.setText("NA");
        findViewById(R.id.tx_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txd = tx_txd.getText().toString();

                try {
                    // The field text is encrypted exactly as typed, spaces included; on failure a
                    // stack trace is printed and nothing is sent or logged.
                    String txd_encrypted = AESUtils.encrypt(txd);
                    showRXDwidget("TXD:" + txd + "加密后发送：" + txd_encrypted);
                    DevicePanelActivity.getDevicePanelActivity()
                            .writeHex(txd_encrypted);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.tx_button_reset)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset
                        String reset = BluetoothPacket.Pack("31",
                                "01", Token);
                        // The reset command is put in the input field before sending, so it can be
                        // edited or sent again.
                        tx_txd.setText(reset);

                        try {
                            String txd_encrypted = AESUtils.encrypt(reset);
                            showRXDwidget("TXD:" + reset + "加密后发送：" + txd_encrypted);
                            DevicePanelActivity.getDevicePanelActivity().writeHex(txd_encrypted);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        findViewById(R.id.tx_button_firmware)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                DeviceControlActivity.this,
                                DeviceFirmwareUpdateActivity.class);
                        // substring throws if the HardwareVersion extra is null or shorter than
                        // three characters.
                        intent.putExtra("HardwareVersion",
                                HardwareVersion.substring(0, 3));
                        intent.putExtra("SoftwareVersion", SoftwareVersion);
                        intent.putExtra("SN", SN);
                        intent.putExtra("Activity", "DeviceControlActivity");
                        startActivity(intent);
                    }
                });
        findViewById(R.id.tx_button_pack)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String txd = tx_txd.getText().toString();
                        try {
                            showRXDwidget("TXD原值:" + txd);
                            // Here, unlike the encrypted path, failures are reported through
                            // Util.showTips.
                            String txd_pack = BluetoothDataPacket
                                    .Pack(txd);
                            showRXDwidget("TXD打包:" + txd_pack);
                            DevicePanelActivity.getDevicePanelActivity()
                                    .writeHex(txd_pack);
                        } catch (Exception e) {
                            Util.showTips(DeviceControlActivity.this,
                                    "Exception = " + e.getMessage());
                        }
                    }
                });

        findViewById(R.id.tx_button_pack_f0)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String txd = tx_txd.getText().toString();
                        try {
                            showRXDwidget("TXD原值:" + txd);
                            String txd_pack = BluetoothDataPacket.Pack_F0(txd);
                            showRXDwidget("TXD打包:" + txd_pack);
                            DevicePanelActivity.getDevicePanelActivity()
                                    .writeHex(txd_pack);
                        } catch (Exception e) {
                            Util.showTips(
                                    DeviceControlActivity.this,
                                    "Exception = " + e);
                        }
                    }
                });

        findViewById(R.id.clear_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resets the length label to its start value as well.
                        tx_rxd.setText("");
                        tv_lenght.setText("NA");
                    }
                });

        findViewById(R.id.button_advance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceControlActivity.this,
                        DeviceControlAdvanceActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so data arriving while paused is never shown.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Of the four subscribed actions only data-available is handled; the other three
            // broadcasts are ignored.
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                String sEncryted = intent
                        .getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

                try {
                    // With encrypted
                    String sDecrypted = AESUtils.decrypt(sEncryted);
                    String sDisplay = "org:" + sEncryted + "Decrypt:"
                            + sDecrypted;
                    showRXDwidget("RXD:" + sDisplay);
                    // Case-insensitive; the eight word characters after the fixed prefix become
                    // Token, and a reply without that prefix leaves Token unchanged.
                    Pattern pattern = Pattern.compile(
                            "^165A0104(\\w{8}).*", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(sDecrypted);
                    if (matcher.matches()) {
                        Token = matcher.group(1);
                        showRXDwidget("解析Token:" + Token);
                    } else {
                        showRXDwidget("解析Token失败:" + sDecrypted);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Called on every onResume, building a fresh filter with four actions each time.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

}
