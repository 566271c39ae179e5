// Stands in for the older controller (ffe0), a BLE device these machines lack. It advertises its name and service
// UUID ffe0, offers service ffe0 with the one characteristic ffe1 (write + notify) and the Device Information
// service 180a (serial number, hardware and software revision), keeps a register map (id -> little-endian value)
// and speaks the `AA LEN payload CS AC` packets: `01 F0 n ids` reads, `02 id len value` writes, `03 id` actions.
// After `03 A5 01` and `03 A6 ...` it is the YMODEM receiver of a firmware file. It also answers the debug
// console's encrypted get-token frame. Each reply is one notification.
package com.raltanex.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class OldControllerStandIn extends GattStandIn {
    public static final String NAME = "RX-Controller";
    public static final String MAC = "C4:7F:51:00:FF:E0";
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    private static final int SOH = 0x01;
    private static final int EOT = 0x04;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int C = 0x43;

    // Device Information strings; the serial number has the 12 characters of `03 A6 30 0C <SN> 01`
    public String serialNumber = "SN0123456789";
    public String hardwareRevision = "H1.0";
    public String softwareRevision = "S1.0";
    // register id -> value, little-endian, with the lengths the screens' patterns expect
    public final Map<Integer, byte[]> registers = Collections.synchronizedMap(new LinkedHashMap<Integer, byte[]>());
    // true: refuses the firmware entry (`03 A5 01` -> `01 A5 02`)
    public boolean refuseFirmware;
    // true: plays the hub board, whose balance-point read (`01 F0 01 17`, DeviceSettingHubActivity) is answered
    // `01 F0 02` and the bare value; its other reads are answered as the controller's
    public boolean hub;
    // token of the console's encrypted get-token reply
    public byte[] token = new byte[]{0x11, 0x22, 0x33, 0x44};
    // every complete frame received, upper-case hex (packets, YMODEM blocks, EOT; console frames decrypted)
    public final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    // the firmware file of the last YMODEM session, as named in its block 0
    public String fileName;
    public int fileSize;
    public boolean firmwareReceived;

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private boolean ymodem;
    private boolean header;
    private int expected;
    private int session;

    public OldControllerStandIn() {
        register(0x00, 0, 1);       // error code
        register(0x09, 0x001F, 2);  // colour, RGB 5-6-5
        register(0x0A, 0, 2);       // colour light mode
        register(0x0B, 1, 1);       // auto pedal
        register(0x0C, 50, 1);      // pedal value
        register(0x14, 1, 1);       // auto steering
        register(0x15, 50, 1);      // steering value
        register(0x17, 0, 1);       // balance point (signed)
        register(0x19, 85, 1);      // battery %
        register(0x20, 360, 2);     // voltage, 0.1 V
        register(0x21, 52, 2);      // current, 0.1 A
        register(0x22, 0, 2);
        register(0x25, 253, 2);     // temperature, 0.1 °C
        register(0x27, 36000, 4);   // total run time, s
        register(0x28, 600, 4);     // run time since start, s
        register(0x29, 6944, 2);    // top speed, mm/s
        register(0x2A, 231, 2);     // battery temperature, 0.1 °C
        register(0x2B, 1, 1);       // battery state
        register(0x30, 123456, 4);  // total mileage, m
        register(0x32, 4167, 2);    // speed, mm/s
        register(0x37, 20, 1);      // speed limit
        register(0x38, 1, 1);       // automatic shutdown
        register(0x39, 1, 1);       // lock buzzer
        register(0x3A, 0, 1);       // reverse overspeed alarm
        register(0x3B, 1, 1);       // brake light (0 = turned off)
    }

    public void install() {
        install(MAC, NAME, 0xFFE0);
    }

    /** Sets a register to value, little-endian in len bytes. */
    public void register(int id, long value, int len) {
        byte[] v = new byte[len];
        for (int i = 0; i < len; i++) {
            v[i] = (byte) (value >> (8 * i));
        }
        registers.put(id, v);
    }

    /** The firmware image received by YMODEM, cut to the size block 0 gave. */
    public synchronized byte[] receivedImage() {
        return image.toByteArray();
    }

    @Override
    protected List<BluetoothGattService> services() {
        List<BluetoothGattService> list = new ArrayList<>();
        list.add(service(SERVICE, characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
        list.add(service(DEVICE_INFO, text(SERIAL_NUMBER, serialNumber), text(HARDWARE_REVISION, hardwareRevision),
                text(SOFTWARE_REVISION, softwareRevision)));
        return list;
    }

    private static BluetoothGattCharacteristic text(UUID uuid, String value) {
        BluetoothGattCharacteristic ch = characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ);
        ch.setValue(value.getBytes(StandardCharsets.US_ASCII));
        return ch;
    }

    @Override
    protected synchronized void linkUp(BluetoothGatt gatt) {
        input.reset();
        ymodem = false;
        header = false;
    }

    @Override
    protected synchronized void heard(BluetoothGatt gatt, UUID characteristic, byte[] value) {
        if (!DATA.equals(characteristic)) {
            return;
        }
        if (input.size() == 0 && !ymodem && value.length == 16 && !packet(value)) {
            console(gatt, value);
            return;
        }
        input.write(value, 0, value.length);
        while (input.size() > 0) {
            byte[] b = input.toByteArray();
            int used;
            if ((b[0] & 0xFF) == 0xAA) {
                if (b.length < 2 || b.length < (b[1] & 0xFF) + 4) {
                    return;
                }
                used = (b[1] & 0xFF) + 4;
                byte[] p = Arrays.copyOf(b, used);
                if (packet(p)) {
                    frames.add(hex(p, 0, p.length));
                    payload(gatt, Arrays.copyOfRange(p, 2, used - 2));
                }
            } else if (ymodem && b[0] == SOH) {
                if (b.length < 133) {
                    return;
                }
                used = 133;
                frames.add(hex(b, 0, 133));
                block(gatt, Arrays.copyOf(b, 133));
            } else if (ymodem && b[0] == EOT) {
                used = 1;
                frames.add("04");
                eot(gatt);
            } else {
                used = 1;
            }
            input.reset();
            input.write(b, used, b.length - used);
        }
    }

    /** A whole `AA LEN payload CS AC` with the right checksum. */
    private static boolean packet(byte[] p) {
        if (p.length < 5 || (p[0] & 0xFF) != 0xAA || (p[1] & 0xFF) + 4 != p.length || (p[p.length - 1] & 0xFF) != 0xAC) {
            return false;
        }
        int sum = 0;
        for (int i = 2; i < p.length - 2; i++) {
            sum += p[i] & 0xFF;
        }
        return ((~sum) & 0xFF) == (p[p.length - 2] & 0xFF);
    }

    private void payload(BluetoothGatt gatt, byte[] p) {
        int op = p[0] & 0xFF;
        int id = p.length > 1 ? p[1] & 0xFF : -1;
        if (ymodem && !(op == 0x03 && id == 0xA5)) {
            // the receiver listens for its blocks only
            return;
        }
        if (op == 0x01 && id == 0xF0 && p.length >= 3) {
            read(gatt, Arrays.copyOfRange(p, 3, Math.min(p.length, 3 + (p[2] & 0xFF))));
        } else if (op == 0x02 && p.length >= 3) {
            int len = Math.min(p[2] & 0xFF, p.length - 3);
            registers.put(id, Arrays.copyOfRange(p, 3, 3 + len));
            send(gatt, pack(0x01, id, 0x01));
        } else if (op == 0x03 && id == 0xA5) {
            // firmware entry: ready, or refused
            ymodem = false;
            header = false;
            send(gatt, pack(0x01, 0xA5, refuseFirmware ? 0x02 : 0x01));
        } else if (op == 0x03 && id == 0xA6) {
            // the receiver starts: C asks for block 0
            ymodem = true;
            header = false;
            session++;
            send(gatt, new byte[]{C});
        } else if (op == 0x03 && id >= 0) {
            send(gatt, pack(0x01, id, 0x01));
        }
    }

    /** `01 F0 01` then length and value per register; the hub board's balance point: `01 F0 02` and the bare value. */
    private void read(BluetoothGatt gatt, byte[] ids) {
        boolean hubRead = hub && ids.length == 1 && ids[0] == 0x17;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(0x01);
        r.write(0xF0);
        r.write(hubRead ? 0x02 : 0x01);
        for (byte id : ids) {
            byte[] v = registers.get(id & 0xFF);
            if (v == null) {
                v = new byte[0];
            }
            if (!hubRead) {
                r.write(v.length);
            }
            r.write(v, 0, v.length);
        }
        send(gatt, pack(r.toByteArray()));
    }

    private void block(BluetoothGatt gatt, byte[] f) {
        int n = f[1] & 0xFF;
        int crc = ((f[131] & 0xFF) << 8) | (f[132] & 0xFF);
        if (((f[1] ^ f[2]) & 0xFF) != 0xFF || crc16(f, 3, 128) != crc) {
            send(gatt, new byte[]{NAK});
            return;
        }
        if (!header) {
            if (n != 0) {
                send(gatt, new byte[]{NAK});
                return;
            }
            if (f[3] == 0) {
                // empty block 0: the session is over
                ymodem = false;
                firmwareReceived = true;
                send(gatt, new byte[]{ACK});
                return;
            }
            int end = 3;
            while (end < 131 && f[end] != 0) {
                end++;
            }
            fileName = new String(f, 3, end - 3, StandardCharsets.US_ASCII);
            int from = end + 1;
            int to = from;
            while (to < 131 && f[to] >= '0' && f[to] <= '9') {
                to++;
            }
            fileSize = to > from ? Integer.parseInt(new String(f, from, to - from, StandardCharsets.US_ASCII)) : 0;
            image.reset();
            firmwareReceived = false;
            header = true;
            expected = 1;
            send(gatt, new byte[]{ACK});
            send(gatt, new byte[]{C});
            repeatC(gatt, session, 10);
            return;
        }
        if (n == ((expected - 1) & 0xFF)) {
            // the last block again
            send(gatt, new byte[]{ACK});
            return;
        }
        if (n != (expected & 0xFF)) {
            send(gatt, new byte[]{NAK});
            return;
        }
        int take = fileSize > 0 ? Math.min(128, fileSize - image.size()) : 128;
        if (take > 0) {
            image.write(f, 3, take);
        }
        expected++;
        send(gatt, new byte[]{ACK});
        if (fileSize > 0 && image.size() >= fileSize) {
            // the whole file is in: C asks for the end
            send(gatt, new byte[]{C});
        }
    }

    /** While the first data block does not come, the receiver repeats its C once a second. */
    private void repeatC(final BluetoothGatt gatt, final int forSession, final int times) {
        if (times == 0) {
            return;
        }
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (OldControllerStandIn.this) {
                    if (ymodem && header && expected == 1 && session == forSession) {
                        send(gatt, new byte[]{C});
                        repeatC(gatt, forSession, times - 1);
                    }
                }
            }
        }, 1000);
    }

    private void eot(BluetoothGatt gatt) {
        // the file is closed: ACK, then C asks for the next block 0
        header = false;
        send(gatt, new byte[]{ACK});
        send(gatt, new byte[]{C});
    }

    /** The debug console's encrypted 16-byte frame: a get-token (16 5A 01) gets 16 5A 01 04 TOKEN, encrypted. */
    private void console(BluetoothGatt gatt, byte[] value) {
        byte[] f = aes(Cipher.DECRYPT_MODE, value);
        if (f == null) {
            return;
        }
        frames.add(hex(f, 0, 16));
        if (f[0] == 0x16 && f[1] == 0x5A && f[2] == 0x01) {
            byte[] r = new byte[16];
            r[0] = 0x16;
            r[1] = 0x5A;
            r[2] = 0x01;
            r[3] = 0x04;
            System.arraycopy(token, 0, r, 4, 4);
            byte[] e = aes(Cipher.ENCRYPT_MODE, r);
            if (e != null) {
                send(gatt, e);
            }
        }
    }

    private void send(BluetoothGatt gatt, byte[] value) {
        notify(gatt, SERVICE, DATA, value);
    }

    private static byte[] pack(int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) payload[i];
        }
        return pack(p);
    }

    /** AA LEN payload CS AC, CS = one's complement of the payload sum. */
    static byte[] pack(byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) 0xAA;
        f[1] = (byte) payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            f[2 + i] = payload[i];
            sum += payload[i] & 0xFF;
        }
        f[f.length - 2] = (byte) ~sum;
        f[f.length - 1] = (byte) 0xAC;
        return f;
    }

    /** CRC-16/XMODEM (polynomial 0x1021, start 0). */
    static int crc16(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
