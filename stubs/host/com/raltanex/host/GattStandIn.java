// Stands in for the radio side of a BLE peripheral (shared by IotScooterStandIn and OldControllerStandIn): under
// Robolectric's Bluetooth shadows it advertises the device to the scanner, offers its GATT services when the app
// connects, hears every write the app makes, confirms it after the link's connection interval and sends
// notifications back, all on the main looper.
package com.raltanex.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;

import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

abstract class GattStandIn {
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // the key the stand-ins put into the AES_KEY preference when nobody has put one there
    public static final String DEFAULT_KEY = "0123456789abcdef";

    protected final Handler main = new Handler(Looper.getMainLooper());
    protected BluetoothDevice device;
    // the link's connection interval: each write is confirmed this long after it is made (0: at once)
    protected long connectionIntervalMs;

    /** The services offered on each new connection (fresh objects each time). */
    protected abstract List<BluetoothGattService> services();

    /** A new connection starts: per-link state starts over. */
    protected abstract void linkUp(BluetoothGatt gatt);

    /** One write of the app to a characteristic, as it was written. */
    protected abstract void heard(BluetoothGatt gatt, UUID characteristic, byte[] value);

    /**
     * Enables the adapter, advertises name and 16-bit service UUID to the scanner and answers connectGatt: the
     * services become discoverable, writes are heard, and onConnectionStateChange(CONNECTED) follows on the main
     * looper once connectGatt has returned.
     */
    protected void install(String mac, String name, int uuid16) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        if (SPUtils.getInstance().getString("AES_KEY").isEmpty()) {
            SPUtils.getInstance().put("AES_KEY", DEFAULT_KEY);
        }
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        ScanRecord record = ScanRecord.parseFromBytes(advertising(name, uuid16));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0L));
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
    }

    private void connecting(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Listener(shadow.getGattCallback()));
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(ch);
                }
            }
        }
        linkUp(gatt);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!shadow.isClosed()) {
                    gatt.connect();
                }
            }
        });
    }

    /** Sends value as one notification of the characteristic, on the main looper, while the link is up. */
    protected void notify(final BluetoothGatt gatt, final UUID service, final UUID characteristic, byte[] value) {
        final byte[] v = value.clone();
        main.post(new Runnable() {
            @Override
            public void run() {
                ShadowBluetoothGatt shadow = shadowOf(gatt);
                BluetoothGattService s = gatt.getService(service);
                if (shadow.isClosed() || !shadow.isConnected() || s == null || s.getCharacteristic(characteristic) == null) {
                    return;
                }
                BluetoothGattCharacteristic ch = s.getCharacteristic(characteristic);
                ch.setValue(v);
                shadow.getGattCallback().onCharacteristicChanged(gatt, ch, v);
            }
        });
    }

    static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = BluetoothGattServiceBuilder.newBuilder()
                .setUuid(uuid)
                .setServiceType(BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .build();
        for (BluetoothGattCharacteristic ch : characteristics) {
            service.addCharacteristic(ch);
        }
        return service;
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic ch = BluetoothGattCharacteristicBuilder.newBuilder()
                .setUuid(uuid)
                .setProperties(properties)
                .setPermissions(BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE)
                .build();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return ch;
    }

    /** Advertising data: flags, complete local name, complete list of 16-bit service UUIDs. */
    static byte[] advertising(String name, int uuid16) {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(2);
        b.write(0x01);
        b.write(0x06);
        b.write(n.length + 1);
        b.write(0x09);
        b.write(n, 0, n.length);
        b.write(3);
        b.write(0x03);
        b.write(uuid16 & 0xFF);
        b.write((uuid16 >> 8) & 0xFF);
        return b.toByteArray();
    }

    /** AES/ECB/NoPadding of one 16-byte block with the AES_KEY preference; null without a usable key. */
    static byte[] aes(int mode, byte[] block) {
        String key = SPUtils.getInstance().getString("AES_KEY");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES"));
            return cipher.doFinal(block, 0, 16);
        } catch (Exception e) {
            return null;
        }
    }

    static String hex(byte[] b, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) {
            s.append(String.format("%02X", b[i]));
        }
        return s.toString();
    }

    /** The app's callback as the shadow holds it, with every characteristic write heard before the app hears of it. */
    private class Listener extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Listener(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic ch, final int status) {
            byte[] value = ch.getValue();
            if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
                heard(gatt, ch.getUuid(), value.clone());
            }
            if (connectionIntervalMs == 0) {
                app.onCharacteristicWrite(gatt, ch, status);
                return;
            }
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(gatt, ch, status);
                }
            }, connectionIntervalMs);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(gatt, ch, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            app.onCharacteristicRead(gatt, ch, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(gatt, ch);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            app.onCharacteristicChanged(gatt, ch, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            app.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            app.onServiceChanged(gatt);
        }
    }
}
