// Stands in for the IoT scooter (and, built with dfuBootloader, for its bootloader waiting for a DFU), a BLE device
// these machines lack. It advertises its name and service UUID 1001 (bootloader: fe59), offers service 1001 with the
// write characteristic 1002 and the notify characteristic 1003, decrypts each 16-byte write with the AES_KEY
// preference and answers from its own state with encrypted 16-byte frames `16 5A CMD LEN DATA...`, laid out as
// IoTBluetooth and DeviceFirmwareUpdateNewActivity parse them. Each write is confirmed one connection interval
// (8 ms) after it, so an ECU image of tens of KB takes seconds. It does not speak Nordic's DFU protocol.
package com.raltanex.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

public class IotScooterStandIn extends GattStandIn {
    public static final String NAME = "RX-Scooter";
    public static final String MAC = "C4:7F:51:00:10:01";
    public static final UUID SERVICE = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("00001003-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");

    private final boolean dfuBootloader;

    // state changed by the light (42/43), alarm (44/45) and lock (46/47) commands
    public boolean light;
    public boolean alarm;
    public boolean lock;
    // ride-mode block (0x35): byte 0 bit0 no-kick start, bit1 cruise, bit2 three gears, bits 4-5 ride mode,
    // bit6 rear light; byte 3 speed limit; byte 4 alarm/power/audio/lamp/NFC bits; byte 5 bit0 miles
    public byte[] rideMode = new byte[]{0x10, 0, 0, 25, 0, 0, 0, 0};
    // token given by get_token (0x01)
    public byte[] token = new byte[]{0x1A, 0x2B, 0x3C, 0x4D};
    // serial number, 16 ASCII characters, in two halves (0xC1, 0xC2)
    public String sn = "SN00000000000001";
    // versions (0x22); the stand-in server's firmware folders are /app/firmware/<product>/<hardware>/
    public int productId = 0;
    public int iotHardVersion = 0;
    public int iotFirmwareVersion = 0;
    public int ecuHardVersion = 0;
    public int ecuFirmwareVersion = 0;
    // vehicle info 1 (0x26): times in s, distances in 10 m
    public int vehicleStatus = 1;
    public int tripTime = 600;
    public int tripDistance = 150;
    public int speed = 18;
    public int ecuTemp = 35;
    public int motorTemp = 40;
    public int ecuStatus = 0;
    // vehicle info 2 (0x27)
    public int ecuFlag = 0;
    public int totalDistance = 12345;
    public int totalTime = 36000;
    public int iotBattery = 90;
    public int battery = 80;
    // ECU upgrade (0x90, then 0x90 with the size, then the raw file)
    public final ByteArrayOutputStream ecuImage = new ByteArrayOutputStream();
    public int ecuSize;
    private boolean ecuReceiving;
    // every decrypted 16-byte frame received, in order
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

    public IotScooterStandIn() {
        this(false);
    }

    public IotScooterStandIn(boolean dfuBootloader) {
        this.dfuBootloader = dfuBootloader;
        // one confirmed write per connection interval, as over a real link (an ECU image takes seconds)
        connectionIntervalMs = 8;
    }

    public void install() {
        install(MAC, NAME, dfuBootloader ? 0xFE59 : 0x1001);
    }

    @Override
    protected List<BluetoothGattService> services() {
        if (dfuBootloader) {
            return Collections.singletonList(service(DFU_SERVICE));
        }
        return Collections.singletonList(service(SERVICE,
                characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    @Override
    protected synchronized void linkUp(BluetoothGatt gatt) {
        ecuReceiving = false;
    }

    @Override
    protected synchronized void heard(BluetoothGatt gatt, UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) {
            return;
        }
        if (ecuReceiving) {
            ecuImage.write(value, 0, value.length);
            if (ecuImage.size() >= ecuSize) {
                ecuReceiving = false;
            }
            return;
        }
        if (value.length < 16) {
            return;
        }
        byte[] f = aes(Cipher.DECRYPT_MODE, value);
        if (f == null) {
            return;
        }
        frames.add(f);
        answer(gatt, f);
    }

    private void answer(BluetoothGatt gatt, byte[] f) {
        int cmd = f[2] & 0xFF;
        switch (cmd) {
            case 0x01:
                reply(gatt, cmd, token);
                break;
            case 0x22:
                byte[] v = new byte[10];
                put2(v, 0, iotHardVersion);
                put2(v, 2, iotFirmwareVersion);
                put2(v, 4, ecuHardVersion);
                put2(v, 6, ecuFirmwareVersion);
                put2(v, 8, productId);
                reply(gatt, cmd, v);
                break;
            case 0x35:
                if (f[3] == 8) {
                    rideMode = Arrays.copyOfRange(f, 4, 12);
                }
                reply(gatt, cmd, rideMode);
                break;
            case 0xC1:
            case 0xC2:
                byte[] s = Arrays.copyOf(sn.getBytes(StandardCharsets.US_ASCII), 16);
                reply(gatt, cmd, Arrays.copyOfRange(s, (cmd - 0xC1) * 8, (cmd - 0xC1) * 8 + 8));
                break;
            case 0x26:
                byte[] vehicleInfo1 = new byte[12];
                vehicleInfo1[0] = (byte) vehicleStatus;
                put4(vehicleInfo1, 1, tripTime);
                put2(vehicleInfo1, 5, tripDistance);
                put2(vehicleInfo1, 7, speed);
                vehicleInfo1[9] = (byte) ecuTemp;
                vehicleInfo1[10] = (byte) motorTemp;
                vehicleInfo1[11] = (byte) ecuStatus;
                reply(gatt, cmd, vehicleInfo1);
                break;
            case 0x27:
                byte[] vehicleInfo2 = new byte[11];
                vehicleInfo2[0] = (byte) ecuFlag;
                put4(vehicleInfo2, 1, totalDistance);
                put4(vehicleInfo2, 5, totalTime);
                vehicleInfo2[9] = (byte) iotBattery;
                vehicleInfo2[10] = (byte) battery;
                reply(gatt, cmd, vehicleInfo2);
                break;
            case 0x42:
            case 0x43:
                light = cmd == 0x42;
                reply(gatt, cmd, new byte[]{1});
                break;
            case 0x44:
            case 0x45:
                alarm = cmd == 0x44;
                reply(gatt, cmd, new byte[]{1});
                break;
            case 0x46:
            case 0x47:
                lock = cmd == 0x46;
                reply(gatt, cmd, new byte[]{1});
                break;
            case 0x80:
                // ready for the IoT upgrade
                reply(gatt, cmd, new byte[]{1});
                break;
            case 0x90:
                int size = ((f[4] & 0xFF) << 24) | ((f[5] & 0xFF) << 16) | ((f[6] & 0xFF) << 8) | (f[7] & 0xFF);
                if (size == 0) {
                    // ECU upgrade asked for: ready for the size
                    reply(gatt, 0x90, new byte[]{1});
                } else {
                    // size known: every following write is the file
                    ecuSize = size;
                    ecuImage.reset();
                    ecuReceiving = true;
                    reply(gatt, 0x91, new byte[]{1});
                }
                break;
            default:
                break;
        }
    }

    /** Sends the encrypted frame 16 5A cmd len data (zero-padded to 16 bytes) as one notification. */
    private void reply(BluetoothGatt gatt, int cmd, byte[] data) {
        byte[] f = new byte[16];
        f[0] = 0x16;
        f[1] = 0x5A;
        f[2] = (byte) cmd;
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        byte[] e = aes(Cipher.ENCRYPT_MODE, f);
        if (e != null) {
            notify(gatt, SERVICE, NOTIFY, e);
        }
    }

    private static void put2(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    private static void put4(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
