// Small stand-in replacement for the FastBle library (com.clj.fastble), written for this app.
// It does the library's work on the public android.bluetooth API: scanning, GATT connections,
// notifications, split writes and MTU requests. Every callback runs on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private int splitWriteNum = 20;
    // Kept only: the app logs by itself, reconnects by itself (BleService) and waits for no timeout.
    private boolean enableLog;
    private int reConnectCount;
    private long reConnectInterval;
    private long operateTimeout;

    private final Map<String, Connection> connections = new HashMap<>();
    private Scan scan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        enableLog = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long intervalMillis) {
        reConnectCount = count;
        reConnectInterval = intervalMillis;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
        return this;
    }

    public BleManager setOperateTimeout(long timeoutMillis) {
        operateTimeout = timeoutMillis;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /** The adapter, or null before init(). */
    private BluetoothAdapter adapter() {
        if (context == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- scanning ----

    /** Starts a scan (a scan still running is finished first); it stops after the rule's time-out. */
    public void scan(BleScanCallback callback) {
        // A null callback is not checked here and fails only when it is first used, whereas
        // FastBle's scan throws IllegalArgumentException for a null BleScanCallback.
        cancelScan();
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            post(() -> callback.onScanStarted(false));
            return;
        }
        Scan s = new Scan(scanner, callback);
        scan = s;
        post(() -> callback.onScanStarted(true));
        scanner.startScan(s);
        if (scanRule.getScanTimeOut() > 0) {
            s.handler.postDelayed(s.timeout, scanRule.getScanTimeOut());
        }
    }

    public void cancelScan() {
        Scan s = scan;
        if (s == null) {
            return;
        }
        scan = null;
        s.handler.removeCallbacks(s.timeout);
        if (isBlueEnable()) {
            s.scanner.stopScan(s);
        }
        List<BleDevice> list = new ArrayList<>(s.found.values());
        post(() -> s.callback.onScanFinished(list));
    }

    private class Scan extends ScanCallback {
        final BluetoothLeScanner scanner;
        final BleScanCallback callback;
        final Map<String, BleDevice> found = new LinkedHashMap<>();
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = () -> {
            if (scan == this) {
                cancelScan();
            }
        };

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            this.scanner = scanner;
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (scan != this) {
                return;
            }
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), record, result.getTimestampNanos());
            // Each device is reported once; the list handed to onScanFinished keeps its latest result.
            if (found.put(device.getMac(), device) == null) {
                post(() -> callback.onScanning(device));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (scan == this) {
                cancelScan();
            }
        }
    }

    // ---- connections ----

    private Connection connection(BleDevice bleDevice) {
        return bleDevice == null ? null : connections.get(bleDevice.getMac());
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection c = connection(bleDevice);
        return c != null && c.connected;
    }

    /**
     * Connects and discovers the services; onConnectSuccess comes once they are known. A later
     * disconnect is reported through onDisConnected, active when the app asked for it.
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection old = connection(bleDevice);
        if (old != null) {
            // A new connection to the same device replaces the old one silently.
            old.finished = true;
            if (old.gatt != null) {
                old.gatt.disconnect();
                old.gatt.close();
            }
        }
        Connection c = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), c);
        post(callback::onStartConnect);
        c.gatt = bleDevice.getDevice().connectGatt(context, false, c);
        if (c.gatt == null) {
            c.finish(-1);
        }
        return c.gatt;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection c = connection(bleDevice);
        if (c == null) {
            return;
        }
        c.active = true;
        if (c.gatt != null) {
            c.gatt.disconnect();
        }
        // close() ends the platform callbacks, so the disconnect is reported here.
        c.finish(BluetoothGatt.GATT_SUCCESS);
    }

    public void disconnectAllDevice() {
        for (Connection c : new ArrayList<>(connections.values())) {
            disconnect(c.bleDevice);
        }
    }

    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<UUID, Writer> writers = new HashMap<>();
        // the writers of the packets sent and not yet confirmed, oldest first (the link confirms in order)
        final ArrayDeque<Writer> unconfirmed = new ArrayDeque<>();
        BleMtuChangedCallback mtuCallback;
        BluetoothGatt gatt;
        boolean connected;  // services discovered and onConnectSuccess reported
        boolean active;     // the app asked for the disconnect
        boolean finished;   // the end has been reported (once)

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        /** Closes the link and reports its end: a failed connect, or a disconnect once connected. */
        void finish(int status) {
            if (finished) {
                return;
            }
            finished = true;
            if (connections.get(bleDevice.getMac()) == this) {
                connections.remove(bleDevice.getMac());
            }
            BluetoothGatt g = gatt;
            if (g != null) {
                g.close();
            }
            if (connected) {
                boolean isActive = active;
                post(() -> callback.onDisConnected(isActive, bleDevice, g, status));
            } else {
                post(() -> callback.onConnectFail(bleDevice, new BleException(status, "connection failed")));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> {
                if (finished) {
                    return;
                }
                gatt = g;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) {
                        g.disconnect();
                        finish(status);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    finish(status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> {
                if (finished || connected) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    callback.onConnectSuccess(bleDevice, g, status);
                } else {
                    g.disconnect();
                    finish(status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(() -> {
                BleNotifyCallback cb = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
                if (finished || cb == null || !CLIENT_CONFIG.equals(descriptor.getUuid())) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onNotifySuccess();
                } else {
                    notifyCallbacks.remove(descriptor.getCharacteristic().getUuid());
                    cb.onNotifyFailure(new BleException(status, "enabling notifications failed"));
                }
            });
        }

        // API 33+ form; it does not call the old form, so each notification is delivered once.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            deliver(ch.getUuid(), value.clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            deliver(ch.getUuid(), ch.getValue() == null ? new byte[0] : ch.getValue().clone());
        }

        private void deliver(UUID uuid, byte[] data) {
            post(() -> {
                BleNotifyCallback cb = notifyCallbacks.get(uuid);
                if (!finished && cb != null) {
                    cb.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            post(() -> {
                Writer w = unconfirmed.poll();
                if (!finished && w != null) {
                    w.onWritten(status);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(() -> {
                BleMtuChangedCallback cb = mtuCallback;
                mtuCallback = null;
                if (cb == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onMtuChanged(mtu);
                } else {
                    cb.onSetMTUFailure(new BleException(status, "MTU request failed"));
                }
            });
        }
    }

    private static BluetoothGattCharacteristic find(Connection c, String serviceUuid, String characteristicUuid) {
        if (c == null || c.gatt == null || serviceUuid == null || characteristicUuid == null) {
            return null;
        }
        BluetoothGattService service = c.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    // ---- notifications ----

    /** Enables notifications of a characteristic (and its client configuration descriptor, if any). */
    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Connection c = connection(bleDevice);
        BluetoothGattCharacteristic ch = find(c, serviceUuid, notifyUuid);
        if (ch == null || !c.gatt.setCharacteristicNotification(ch, true)) {
            post(() -> callback.onNotifyFailure(new BleException(-1, "characteristic not found or not notifiable")));
            return;
        }
        c.notifyCallbacks.put(ch.getUuid(), callback);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
        // A characteristic without a client configuration descriptor counts as success in this
        // stub, whereas FastBle reports onNotifyFailure in that case.
        if (descriptor == null) {
            post(callback::onNotifySuccess);
            return;
        }
        boolean written;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            written = c.gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    == BluetoothStatusCodes.SUCCESS;
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            written = c.gatt.writeDescriptor(descriptor);
        }
        if (!written) {
            c.notifyCallbacks.remove(ch.getUuid());
            post(() -> callback.onNotifyFailure(new BleException(-1, "descriptor write not accepted")));
        }
    }

    // ---- writes ----

    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data,
                      BleWriteCallback callback) {
        write(bleDevice, serviceUuid, writeUuid, data, true, true, 0, callback);
    }

    /**
     * Writes data, split into packets of setSplitWriteNum bytes when split is set. With
     * sendNextWhenLastSuccess a packet goes once the previous one is confirmed, otherwise
     * intervalBetweenTwoPackage ms after it. Runs on the main thread.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        post(() -> {
            Connection c = connection(bleDevice);
            BluetoothGattCharacteristic ch = find(c, serviceUuid, writeUuid);
            if (ch == null || data == null) {
                callback.onWriteFailure(new BleException(-1, "characteristic not found or no data"));
                return;
            }
            List<byte[]> packets = new ArrayList<>();
            int size = split ? splitWriteNum : Math.max(data.length, 1);
            for (int i = 0; i < data.length; i += size) {
                packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
            }
            if (packets.isEmpty()) {
                packets.add(data);
            }
            Writer w = new Writer(c, ch, packets, sendNextWhenLastSuccess, intervalBetweenTwoPackage, callback);
            c.writers.put(ch.getUuid(), w);
            w.next();
        });
    }

    /** One write in progress on a characteristic; a newer write on it takes its place. */
    private static class Writer {
        final Connection c;
        final BluetoothGattCharacteristic ch;
        final List<byte[]> packets;
        final boolean sendNext;
        final long interval;
        final BleWriteCallback callback;
        int sent;

        Writer(Connection c, BluetoothGattCharacteristic ch, List<byte[]> packets, boolean sendNext, long interval,
               BleWriteCallback callback) {
            this.c = c;
            this.ch = ch;
            this.packets = packets;
            this.sendNext = sendNext;
            this.interval = interval;
            this.callback = callback;
        }

        private boolean current() {
            return !c.finished && c.writers.get(ch.getUuid()) == this;
        }

        private void done() {
            if (c.writers.get(ch.getUuid()) == this) {
                c.writers.remove(ch.getUuid());
            }
        }

        void next() {
            if (!current()) {
                return;
            }
            byte[] packet = packets.get(sent++);
            boolean accepted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                accepted = c.gatt.writeCharacteristic(ch, packet, ch.getWriteType()) == BluetoothStatusCodes.SUCCESS;
            } else {
                ch.setValue(packet);
                accepted = c.gatt.writeCharacteristic(ch);
            }
            if (!accepted) {
                done();
                callback.onWriteFailure(new BleException(-1, "write not accepted"));
                return;
            }
            c.unconfirmed.add(this);
            if (!sendNext) {
                callback.onWriteSuccess(sent, packets.size(), packet);
                if (sent < packets.size()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::next, interval);
                } else {
                    done();
                }
            }
        }

        void onWritten(int status) {
            if (!sendNext || !current()) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                done();
                callback.onWriteFailure(new BleException(status, "write failed"));
                return;
            }
            callback.onWriteSuccess(sent, packets.size(), packets.get(sent - 1));
            if (sent < packets.size()) {
                next();
            } else {
                done();
            }
        }
    }

    // ---- MTU ----

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        // No range check is made here, so any value goes to requestMtu, whereas FastBle fails the
        // request through onSetMTUFailure when mtu is above 512 or below 23.
        Connection c = connection(bleDevice);
        if (c == null || c.gatt == null) {
            post(() -> callback.onSetMTUFailure(new BleException(-1, "not connected")));
            return;
        }
        c.mtuCallback = callback;
        if (!c.gatt.requestMtu(mtu)) {
            c.mtuCallback = null;
            post(() -> callback.onSetMTUFailure(new BleException(-1, "MTU request not accepted")));
        }
    }
}
