/*
 * Holds one command's display name, id, frame bytes and an input flag. When the constructor gets
 * an empty cmd array it builds a 16-byte frame whose first two bytes are fixed, whose third comes
 * from looking up the id in CODES, and whose remaining bytes stay zero because new Java arrays
 * start zeroed. A non-empty array is kept as given. setCmd can replace the frame later, so getCmd
 * returns whichever array was set last.
 */
package com.raltanex.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * One IoT command. An empty cmd array is expanded into the 16-byte frame
 * 16 5A CODE LEN DATA[8] TOKEN[4], with CODE taken from the id and LEN = 0 (read).
 */
public class CMDBean {

    /**
     * Maps command ids to the byte placed at index 2 of a built frame; an id missing here gets
     * code 0. Values above 0x7F, such as 0xC1, turn negative when cast to byte but keep their bit
     * pattern.
     */
    private static final Map<String, Integer> CODES = new HashMap<>();

    static {
        CODES.put("get_token", 0x01);
        CODES.put("iccid1", 0x20);
        CODES.put("iccid2", 0x21);
        CODES.put("read_ver", 0x22);
        CODES.put("read_gps1", 0x23);
        CODES.put("read_gps2", 0x24);
        CODES.put("read_rssi", 0x25);
        CODES.put("vehicleInfo1", 0x26);
        CODES.put("vehicleInfo2", 0x27);
        CODES.put("ReadRideMode", 0x35);
        CODES.put("Set_ride_mode", 0x35);
        CODES.put("sn", 0xC1);
        CODES.put("sn2", 0xC2);
        CODES.put("upgrade", 0x80);
        CODES.put("upgradeecu", 0x90);
        CODES.put("power_on", 0x40);
        CODES.put("power_off", 0x41);
        CODES.put("light_on", 0x42);
        CODES.put("light_off", 0x43);
        CODES.put("alarm_on", 0x44);
        CODES.put("alarm_off", 0x45);
        CODES.put("lock_on", 0x46);
        CODES.put("lock_off", 0x47);
        CODES.put("read_battery_info", 0x48);
        CODES.put("read_ECU_info", 0x49);
        CODES.put("log_on", 0x4A);
        CODES.put("log_off", 0x4B);
        CODES.put("enable_gsm", 0x4C);
        CODES.put("disable_gsm", 0x4D);
        CODES.put("imei", 0x4E);
        CODES.put("imei2", 0x4F);
        CODES.put("enter_sleep_mode", 0x50);
        CODES.put("exit_sleep_mode", 0x51);
        CODES.put("reboot_the_device", 0x52);
        CODES.put("restore_factory_settings", 0x53);
        CODES.put("test", 0x54);
    }

    private String name;
    private String id;
    private byte[] cmd;
    /**
     * Only stored and returned here; it is false unless the four-argument constructor sets it.
     */
    private boolean needInput;

    public CMDBean(String name, String id, byte[] cmd) {
        this(name, id, cmd, false);
    }

    public CMDBean(String name, String id, byte[] cmd, boolean needInput) {
        this.name = name;
        this.id = id;
        this.needInput = needInput;
        // Only an empty array triggers the build, and a null cmd throws NullPointerException here.
        // Example: id "power_on" gives 16 5A 40 followed by thirteen zero bytes.
        if (cmd.length == 0) {
            cmd = new byte[16];
            cmd[0] = 0x16;
            cmd[1] = 0x5A;
            Integer code = CODES.get(id);
            cmd[2] = (byte) (code == null ? 0 : code);
        }
        // The array is kept by reference, so later changes made by the caller show through getCmd.
        this.cmd = cmd;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public byte[] getCmd() {
        return cmd;
    }

    public void setCmd(byte[] cmd) {
        this.cmd = cmd;
    }

    public boolean isNeedInput() {
        return needInput;
    }
}
