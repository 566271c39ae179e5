/*
 * Android bound service that connects to one Bluetooth LE device through the FastBle library and
 * relays its traffic to the rest of the app as broadcast intents. A connect call finds a service
 * whose UUID string contains "1001" and, inside it, characteristics containing "1003" (notify) and
 * "1002" (write). It stores their UUID strings in fields and subscribes to notifications. Incoming
 * notifications and write results come back as intents carrying the action strings declared here.
 * The write methods depend on those UUID fields, so they need a successful connect first. A
 * firmware-update flag makes ordinary sends get dropped while an update write runs.
 */
package com.raltanex.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.raltanex.app.App;

import java.util.List;
import java.util.UUID;

/**
 * Clients in the same process bind, get the instance through LocalBinder, and register receivers
 * for the action strings below.
 */
public class BleService extends Service {
    private final static String TAG = "BleService";

    // 连接状态
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // Service相关UUID
    public String uuidService;
    /**
     * These stay null until onConnectSuccess has found all three UUIDs, and both write methods
     * pass them straight to BleManager.
     */
    public String uuidCharacteristicWrite;
    public String uuidCharacteristicRead;

    public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_CONNECTED_FAIL = "ACTION_GATT_CONNECTED_FAIL";
    public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    /**
     * Holds the raw notification byte array on ACTION_DATA_AVAILABLE intents.
     */
    public final static String EXTRA_DATA = "EXTRA_DATA";
    public final static String ACTION_WRITE_SUCCESS = "ACTION_WRITE_SUCCESS";
    public final static String ACTION_WRITE_FAIL = "ACTION_WRITE_FAIL";

    /**
     * Index and total ints are sent together on ACTION_WRITE_SUCCESS, so receivers can track
     * firmware progress.
     */
    public final static String EXTRA_DATA_PACK_INDEX = "EXTRA_DATA_PACK_INDEX";
    public final static String EXTRA_DATA_PACK_TOTAL = "EXTRA_DATA_PACK_TOTAL";
    public final static String ACTION_NOTIFY_SUCCESS = "ACTION_NOTIFY_SUCCESS";

    /**
     * Set from the return of BleManager.connect and mirrored into App.mBluetoothGatt.
     */
    public BluetoothGatt mBluetoothGatt;
    public int mConnectionState = STATE_DISCONNECTED;

    BluetoothDevice bluetoothDevice;
    /**
     * Target of every write and of automatic reconnects, and also copied to App.currentBleDevice.
     */
    public BleDevice currentBleDevice;
    /**
     * Set to true by iot_update_data and cleared after the last packet or on a write failure;
     * while it is true, iot_send_data discards its data.
     */
    boolean isfirmware_updating = false;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Tears down every connection once clients unbind, so no link outlives the bound clients.
        disconnectAllDevice();
        return super.onUnbind(intent);
    }

    /**
     * Only asks the adapter to turn on; it returns true without waiting for Bluetooth to actually
     * become enabled.
     */
    public boolean initialize() {
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth(); // 开启蓝牙
        }
        return true;
    }

    /**
     * Expects a Bluetooth MAC address string and wraps the remote device as a BleDevice with zero
     * and null scan fields, because no scan result exists.
     */
    public void connectDevice(String s) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothDevice = mBluetoothAdapter.getRemoteDevice(s);
        currentBleDevice = new BleDevice(bluetoothDevice, 0, null, 0);// 这里得到BleDevice对象

        App.currentBleDevice = currentBleDevice;
        connectDevice(currentBleDevice);
        Log.d(TAG, "Trying to create a new connection.");
    }

    public void disconnectDevice() {
        Log.e(TAG, "currentBleDevice Disconnect.");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        // Closes the raw GATT first, then lets FastBle drop its own connection record for the same
        // device.
        BleManager.getInstance().disconnect(currentBleDevice);
    }

    public void disconnectAllDevice() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        BleManager.getInstance().disconnectAllDevice();// 断开所有连接
    }

    public void connectDevice(BleDevice device) {
        Log.e(TAG, "currentBleDevice connectting.");
        mBluetoothGatt = BleManager.getInstance().connect(device, new BleGattCallback() {

            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // A failed connect is reported once and not retried here.
                broadcastUpdate(ACTION_GATT_CONNECTED_FAIL);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                String intentAction = ACTION_GATT_CONNECTED;

                List<BluetoothGattService> serviceList = gatt.getServices();

                UUID uuid_service = null;
                UUID uuid_chara_write = null;
                UUID uuid_chara_read = null;
                // With a null or empty service list, neither a connected nor a failure broadcast
                // is sent.
                if (null != serviceList && serviceList.size() > 0) {
                    for (BluetoothGattService service : serviceList) {
                        // Matching is by substring of the full UUID string. A later matching
                        // service overwrites the service UUID, and matching characteristics
                        // overwrite earlier ones.
                        if (service.getUuid().toString().contains("1001")) {
                            uuid_service = service.getUuid();
                            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                                if (characteristic.getUuid().toString().contains("1003")) {
                                    uuid_chara_read = characteristic.getUuid();
                                }
                                if (characteristic.getUuid().toString().contains("1002")) {
                                    uuid_chara_write = characteristic.getUuid();
                                }
                            }
                        }
                    }
                    // If any of the three is missing, the failure is only logged, so listeners
                    // never get ACTION_GATT_CONNECTED and no notifications are enabled.
                    if (uuid_service == null || uuid_chara_write == null || uuid_chara_read == null) {
                        LogUtils.i("uuid_ser or uuid_chara_write or uuid_chara_read is null");
                    } else {

                        uuidService = uuid_service.toString();
                        uuidCharacteristicWrite = uuid_chara_write.toString();
                        uuidCharacteristicRead = uuid_chara_read.toString();

                        // Connected is broadcast before subscribing, and ACTION_NOTIFY_SUCCESS
                        // arrives later as a separate intent.
                        broadcastUpdate(intentAction);

                        BleManager.getInstance().notify(bleDevice, uuidService, uuidCharacteristicRead, new MyBleNotifyCallback());
                    }

                }

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt,
                                       int status) {
                // 非主动断开时自动重连
                if (!isActiveDisConnected) {
                    // Reconnects to the stored currentBleDevice rather than the callback's device.
                    // Because DISCONNECTED is still broadcast, listeners may see DISCONNECTED
                    // followed by CONNECTED again.
                    connectDevice(currentBleDevice);
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        });
        App.mBluetoothGatt = mBluetoothGatt;
    }

    /**
     * Notification failures are ignored, so the only notify signals are success and data.
     */
    public class MyBleNotifyCallback extends BleNotifyCallback {
        @Override
        public void onNotifySuccess() {
            broadcastUpdate(ACTION_NOTIFY_SUCCESS);
        }

        @Override
        public void onNotifyFailure(BleException exception) {
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, data);
        }
    }

    /**
     * Blocks the calling thread for 2 seconds, then writes the data in packets, each sent after
     * the previous one succeeds, with a 5 ms gap. For example, with 5 packets, receivers get index
     * 1 of 5 through 5 of 5, and the flag clears at 5 of 5. With no device, nothing happens and
     * the flag is not touched.
     */
    public void iot_update_data(byte[] data) {
        if (currentBleDevice != null) {
            isfirmware_updating = true;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BleManager.getInstance().write(currentBleDevice, uuidService, uuidCharacteristicWrite, data, true,
                    true, 5, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 当前写入包的索引，以及总包数
                            broadcastUpdate(ACTION_WRITE_SUCCESS, current, total);
                            if (current >= total) {
                                isfirmware_updating = false;
                            }
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            broadcastUpdate(ACTION_WRITE_FAIL);
                            isfirmware_updating = false;
                        }
                    });
        }
    }

    /**
     * Plain command write. It is dropped silently while a firmware update is in progress,
     * successes are not reported, and only failures produce ACTION_WRITE_FAIL.
     */
    public void iot_send_data(byte[] data) {
        if (currentBleDevice != null) {
            if (isfirmware_updating)
                return;
            BleManager.getInstance().write(currentBleDevice, uuidService, uuidCharacteristicWrite, data,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            broadcastUpdate(ACTION_WRITE_FAIL);
                        }
                    });

        }
    }

    /**
     * Each overload builds an intent with only the action plus optional extras and sends it
     * through sendBroadcast to every registered receiver.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, byte[] ds) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, ds);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, int current, int total) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA_PACK_INDEX, current);
        intent.putExtra(EXTRA_DATA_PACK_TOTAL, total);
        sendBroadcast(intent);
    }

}
