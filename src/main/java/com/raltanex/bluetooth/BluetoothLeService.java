/*
 * Callers bind, take the instance from LocalBinder, call initialize and then connect with an
 * address. The GATT callback reports the connection and runs discovery. Once ffe1 is found, it
 * enables notifications and queues the CCC descriptor write and any Device Information reads.
 * write and writeHex split outgoing bytes into chunks on the same queue. nextOperation starts one
 * item, and mBusy holds back the rest until the matching callback calls operationDone.
 * mOperations, mBusy and mCharacteristic are shared between caller threads and callback threads,
 * so they are guarded by the service's monitor; a disconnect or close clears them, and unbinding
 * closes the link.
 */
package com.raltanex.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.raltanex.util.DigitalTrans;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Bound service that owns the GATT link to the older controller (service ffe0, characteristic ffe1
 * for notify and write) and reports it with the com.example.bluetooth.le.* broadcasts; every
 * notification goes out as one upper-case hex String. GATT runs one operation at a time, so the
 * descriptor write, the Device Information reads and the data writes wait in one queue.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";

    /**
     * Receivers must filter on these exact strings; each is sent with sendBroadcast.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Carries notification bytes as upper-case hex; for example, bytes 0x16 0x5A arrive as "165A".
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    public final static UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * makes the peripheral start sending ffe1 notifications.
     */
    public final static UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Device Information service and three of its characteristics, each read once after discovery
     * when present.
     */
    public final static UUID UUID_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_SOFTWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    // Device Information strings, null until read
    public String SerialNumber;
    /**
     * These fields are written from the callback thread without a lock. Their reads are queued
     * after the discovered broadcast, so a reader may still see null right after
     * ACTION_GATT_SERVICES_DISCOVERED.
     */
    public String HardwareRevision;
    public String SoftwareRevision;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Remembered so connect can reuse mBluetoothGatt for the same address instead of opening a
     * second client.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds ffe1 once discovery finds it. It is null before that and after a disconnect or close,
     * and write drops data while it is null.
     */
    private BluetoothGattCharacteristic mCharacteristic;
    // pending GATT operations: byte[] = write to ffe1, characteristic = read, descriptor = enable notify
    private final LinkedList<Object> mOperations = new LinkedList<Object>();
    /**
     * True while one GATT operation is in flight. Android refuses a new GATT request while one is
     * pending, so nextOperation waits until a callback clears this.
     */
    private boolean mBusy = false;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets a client in the same process reach the service object directly after bindService.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing on unbind releases the GATT client. A later connect then builds a new connection
        // because mBluetoothGatt is null.
        close();
        return super.onUnbind(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Points the field at the gatt that is reporting, so nextOperation uses the live
            // object.
            mBluetoothGatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // The result arrives in onServicesDiscovered, which fills the queue.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                // No callback will come for an operation lost in a disconnect. If mBusy stayed
                // true, the queue would stay stuck after reconnecting, so pending items are
                // dropped and mBusy is cleared here.
                synchronized (BluetoothLeService.this) {
                    mOperations.clear();
                    mBusy = false;
                    mCharacteristic = null;
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            // Without ffe0 and ffe1, nothing is queued and no discovered broadcast goes out, so
            // write keeps refusing data.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null
                    || service.getCharacteristic(UUID_CHARACTERISTIC) == null) {
                Log.w(TAG, "onServicesDiscovered: no ffe0/ffe1, status " + status);
                return;
            }
            synchronized (BluetoothLeService.this) {
                mCharacteristic = service.getCharacteristic(UUID_CHARACTERISTIC);
                // Enables local delivery of notifications; the peripheral only sends them after
                // the queued CCC write below.
                gatt.setCharacteristicNotification(mCharacteristic, true);
                if (mCharacteristic.getDescriptor(UUID_CCC) != null) {
                    // The descriptor goes first in the queue, so notifications are switched on
                    // before the information reads and any data write.
                    mOperations.add(mCharacteristic.getDescriptor(UUID_CCC));
                }
                BluetoothGattService info = gatt.getService(UUID_DEVICE_INFO);
                if (info != null) {
                    for (UUID uuid : new UUID[]{UUID_SERIAL_NUMBER, UUID_HARDWARE_REVISION, UUID_SOFTWARE_REVISION}) {
                        if (info.getCharacteristic(uuid) != null) {
                            mOperations.add(info.getCharacteristic(uuid));
                        }
                    }
                }
            }
            // The broadcast goes out before the queued operations run. Listeners may write right
            // away, and their chunks wait behind the descriptor write and the reads.
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            // Starts the first queued item; each completion callback then starts the next.
            nextOperation();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Values are decoded as UTF-8 text. A failed read leaves the field unchanged but
                // still moves the queue on.
                String text = new String(value, StandardCharsets.UTF_8);
                if (UUID_SERIAL_NUMBER.equals(characteristic.getUuid())) {
                    SerialNumber = text;
                } else if (UUID_HARDWARE_REVISION.equals(characteristic.getUuid())) {
                    HardwareRevision = text;
                } else if (UUID_SOFTWARE_REVISION.equals(characteristic.getUuid())) {
                    SoftwareRevision = text;
                }
            }
            operationDone();
        }

        // Forwards to the four-argument form, passing an empty array when the value is null, so
        // the UUID routing and the queue advance live in one place.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // before API 33 the value is on the characteristic
            onCharacteristicRead(gatt, characteristic, characteristic.getValue() == null
                    ? new byte[0] : characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The write status is not checked; any completion frees the queue for the next chunk.
            operationDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            operationDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            // Example: a notification with bytes 0x01 0xAB arrives as EXTRA_DATA "01AB".
            broadcastUpdate(ACTION_DATA_AVAILABLE, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // before API 33 only this form is called; from API 33 only the one above
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    /**
     * Must run before connect, which returns false while the adapter is unset.
     */
    public boolean initialize() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // For the same address with an existing client, that client is asked to reconnect instead
        // of a new one being created.
        if (mBluetoothGatt != null && address.equals(mBluetoothDeviceAddress)) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            return mBluetoothGatt.connect();
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothDeviceAddress = address;
        // autoConnect false makes a direct attempt. The outcome comes later through mGattCallback,
        // so true here only means the attempt started.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        return true;
    }

    /**
     * The callback then reports STATE_DISCONNECTED, which clears the queue; the client stays open
     * so connect can reuse it.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Unlike disconnect, this releases the client, after which no callbacks are delivered, so the
     * queue is cleared here directly.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        synchronized (this) {
            mOperations.clear();
            mBusy = false;
            mCharacteristic = null;
        }
    }

    /**
     * Writes hex text (spaces allowed) as bytes to ffe1.
     */
    public void writeHex(String hex) {
        // Whitespace is stripped first because hex2byte reads fixed pairs of characters; "16 5A"
        // becomes bytes 0x16 0x5A. With an odd digit count, the last digit is dropped.
        write(DigitalTrans.hex2byte(hex.replaceAll("\\s", "")));
    }

    /**
     * Queues the bytes for ffe1 in writes of at most 20 bytes (the default ATT payload).
     */
    public void write(byte[] data) {
        synchronized (this) {
            if (mCharacteristic == null) {
                Log.w(TAG, "write: not connected");
                return;
            }
            // Example: 45 bytes become chunks of 20, 20 and 5. They go out in that order because
            // each waits for the previous write's callback.
            for (int i = 0; i < data.length; i += 20) {
                byte[] part = new byte[Math.min(20, data.length - i)];
                System.arraycopy(data, i, part, 0, part.length);
                mOperations.add(part);
            }
        }
        // Called outside the lock above. nextOperation takes the lock itself and does nothing
        // while an operation is busy.
        nextOperation();
    }

    /**
     * Called from each completion callback and whenever a start fails, so the queue moves on
     * either way.
     */
    private synchronized void operationDone() {
        mBusy = false;
        nextOperation();
    }

    private synchronized void nextOperation() {
        // Nothing starts after close, while busy, or on an empty queue. Queued items then wait for
        // a later call.
        if (mBusy || mBluetoothGatt == null || mOperations.isEmpty()) {
            return;
        }
        Object operation = mOperations.poll();
        boolean started;
        mBusy = true;
        if (operation instanceof byte[]) {
            // From API 33 the value is passed in the call and a status code comes back; earlier
            // versions take the value from the characteristic and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = mBluetoothGatt.writeCharacteristic(mCharacteristic, (byte[]) operation,
                        mCharacteristic.getWriteType()) == BluetoothStatusCodes.SUCCESS;
            } else {
                mCharacteristic.setValue((byte[]) operation);
                started = mBluetoothGatt.writeCharacteristic(mCharacteristic);
            }
        } else if (operation instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) operation;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = mBluetoothGatt.writeDescriptor(descriptor,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                started = mBluetoothGatt.writeDescriptor(descriptor);
            }
        } else {
            // Any item that is neither byte[] nor a descriptor is treated as a characteristic to
            // read.
            started = mBluetoothGatt.readCharacteristic((BluetoothGattCharacteristic) operation);
        }
        // A start that is refused never gets a callback, so the item is dropped. The next one is
        // tried recursively until one starts or the queue empties.
        if (!started) {
            Log.w(TAG, "GATT operation not started, skipped");
            operationDone();
        }
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, byte[] data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, DigitalTrans.bytes2HexString(data));
        sendBroadcast(intent);
    }
}
