/*
 * Holds the command table for the Bluetooth device: init builds CMDBean entries with names from
 * string resources, keeps general commands in a list for lookup, and stores special commands such
 * as token, upgrade, GPS, RSSI and info reads in separate static fields. It also builds the
 * 16-byte firmware upgrade frames for the IoT unit and for the ECU on demand, each call replacing
 * the previous frame in its static field. init has to run before any lookup, because the list is
 * created there.
 */
package com.raltanex.app;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;
import com.raltanex.bean.CMDBean;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.util.AesEntryDetry;
import com.greendrivenew.R;

import java.util.ArrayList;
import java.util.List;

public final class AppCMD {

    public final static String IOT_BASE_URL= "http://firmware.example:8800/app/firmware/";

    public final static String IOT_ECU = "";
    public final static String IOT_APP1 = "/app1.bin";
    public final static String IOT_APP2 = "/app2.bin";

    /**
     * Null until init sets it from the app's external files directory.
     */
    public static String IOT_DOWN_PATH;

    public static String SP_BASE_URL = "BASE_URL"; //文件下载基础路径
    public static String SP_SCAN_CONFIG = "SCAN_CONFIG"; //扫描设置

    /**
     * Null until init runs; getList returns this same list, not a copy, so a caller that changes
     * it changes what the lookups search.
     */
    private static List<CMDBean> list;

    public static CMDBean rideModeCMDBean;

    public static CMDBean GPS1CMDBean;
    public static CMDBean GPS2CMDBean;
    public static CMDBean rssiCMDBean;

    public static CMDBean testCMDBean;

    public static CMDBean tokenCMDBean;
    public static CMDBean upgradeCMDBean;
    public static CMDBean upgradeECUCMDBean;
    public static CMDBean upgradeFileSizeCMDBean;
    public static CMDBean upgradeECUFileSizeCMDBean;
    public static CMDBean vehicleInfo1CMDBean;
    public static CMDBean vehicleInfo2CMDBean;
    public static CMDBean batInfo2CMDBean;
    public static CMDBean ICCIDCMDBean;
    public static CMDBean ICCID2CMDBean;
    public static CMDBean imei1CMDBean;
    public static CMDBean imei2CMDBean;
    public static CMDBean snCMDBean;
    public static CMDBean sn2CMDBean;

    public static byte[] upgradeCheckCDM;
    public static byte[] upgradeSendDataCDM;

    public static byte[] upgradeCheckEcuCDM;
    public static byte[] upgradeSendDataEcuCDM;

    /**
     * 16 bytes long, the same frame length as the upgrade frames; the reference is final, but the
     * array contents can still be changed by callers.
     */
    public final static byte[] GET_TOKEN_BUF = new byte[]{(byte)0x16 ,(byte)0x5a, 0x01, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * An instance field, so each AppCMD instance creates its own IoTBluetooth, while every other
     * member of the class is static.
     */
    public IoTBluetooth iotProtocol = new IoTBluetooth();

    public static List<CMDBean> getList() {
        return list;
    }

    /**
     * Scans the list in order and compares getId() ignoring case; the first match wins and null
     * means no entry. Beans held only in static fields, such as tokenCMDBean, are not in the list
     * and are never found here.
     */
    public static CMDBean getCMDBean(String id) {
        for (CMDBean bean : list) {
            if (bean.getId().equalsIgnoreCase(id))
                return bean;
        }
        return null;
    }

    /**
     * Same search as getCMDBean, but comparing getName() instead of getId().
     */
    public static CMDBean getCMDBeanByName(String name) {
        for (CMDBean bean : list) {
            if (bean.getName().equalsIgnoreCase(name))
                return bean;
        }
        return null;
    }

    /**
     * A null or empty name returns false without scanning; otherwise the result is true exactly
     * when getCMDBeanByName would return a bean.
     */
    public static boolean containCMDBean(String name)
    {
        if(StringUtils.isEmpty(name))
        {
            return false;
        }

        for (CMDBean bean : list) {
            if (bean.getName().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    private static String getString(int id){
        return Utils.getApp().getResources().getString(id);
    }

    public static void init() {
        // A non-empty stored "AES_KEY" preference replaces AesEntryDetry.AES_KEY with its bytes in
        // the platform default charset; a missing or empty value leaves the current key in place.
        String key = SPUtils.getInstance().getString("AES_KEY", "");
        if (!StringUtils.isEmpty(key))
            AesEntryDetry.AES_KEY = key.getBytes();

        // These beans live only in their own fields and are not added to the list built below.
        tokenCMDBean=new CMDBean(getString(R.string.Get_token), "get_token",GET_TOKEN_BUF);

        upgradeCMDBean=new CMDBean(getString(R.string.Upgrade), "upgrade",new byte[]{});
        upgradeECUCMDBean=new CMDBean(getString(R.string.UpgradeECU), "upgradeecu",new byte[]{});

        upgradeFileSizeCMDBean=new CMDBean(getString(R.string.UpgradeSendFileSize), "upgrade",new byte[]{});
        upgradeECUFileSizeCMDBean=new CMDBean(getString(R.string.UpgradeECUSendFileSize), "upgradeecu",new byte[]{});

        vehicleInfo1CMDBean=new CMDBean(getString(R.string.Read_Scooter_Info), "vehicleInfo1",new byte[]{});
        vehicleInfo2CMDBean=new CMDBean(getString(R.string.Read_Scooter_Info), "vehicleInfo2",new byte[]{});
        batInfo2CMDBean=new CMDBean(getString(R.string.Read_battery_info), "", new byte[]{});
        rideModeCMDBean=new CMDBean(getString(R.string.Read_ride_mode), "ReadRideMode", new byte[]{});
        ICCIDCMDBean=new CMDBean("ICCID","iccid1",new byte[]{});
        ICCID2CMDBean=new CMDBean("ICCID2","iccid2",new byte[]{});

        IOT_DOWN_PATH = Utils.getApp().getExternalFilesDir("").getAbsolutePath();
        GPS1CMDBean=new CMDBean(getString(R.string.Read_GPS), "read_gps1", new byte[]{});
        GPS2CMDBean=new CMDBean(getString(R.string.Read_GPS), "read_gps2", new byte[]{});

        rssiCMDBean=new CMDBean(getString(R.string.device_rssi), "read_rssi", new byte[]{});

        testCMDBean=new CMDBean(getString(R.string.test_mode), "test", new byte[]{});
        snCMDBean=new CMDBean(getString(R.string.test_mode), "sn", new byte[]{});
        sn2CMDBean=new CMDBean(getString(R.string.test_mode), "sn2", new byte[]{});

        // A fresh list is created on every call, so calling init again rebuilds each entry with
        // the current resource strings and drops any changes made through getList.
        list=new ArrayList<>();

        // The order of these adds is the order getList returns and the order the lookups scan.
        list.add(new CMDBean(getString(R.string.Power_ON), "power_on", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Power_OFF), "power_off", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Light_ON), "light_on", new byte[]{},true));
        list.add(new CMDBean(getString(R.string.Light_OFF), "light_off", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Alarm_on), "alarm_on", new byte[]{},true));
        list.add(new CMDBean(getString(R.string.Alarm_off), "alarm_off", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Lock_on), "lock_on", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Lock_off), "lock_off", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Set_ride_mode), "Set_ride_mode", new byte[]{},true));
        list.add(new CMDBean(getString(R.string.Read_battery_info), "read_battery_info", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Read_Scooter_Info), "read_ECU_info", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Read_ver), "", new byte[]{}));
        list.add(new CMDBean(getString(R.string.LogOn), "log_on", new byte[]{}));
        list.add(new CMDBean(getString(R.string.LogOff), "log_off", new byte[]{}));
        list.add(new CMDBean(getString(R.string.enable_GSM), "enable_gsm", new byte[]{}));
        list.add(new CMDBean(getString(R.string.disable_GSM), "disable_gsm", new byte[]{}));
        // Created between list entries but kept only in fields, so the lookups cannot find them.
        imei1CMDBean=new CMDBean(getString(R.string.IMEI2), "imei", new byte[]{});
        imei2CMDBean=new CMDBean(getString(R.string.IMEI2), "imei2", new byte[]{});
        list.add(new CMDBean(getString(R.string.Enter_sleep_mode), "enter_sleep_mode", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Exit_sleep_mode), "exit_sleep_mode", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Reboot_the_device), "reboot_the_device", new byte[]{}));
        list.add(new CMDBean(getString(R.string.Restore_factory_settings), "restore_factory_settings", new byte[]{}));
    }

    // 16-byte frame: header, opcode, payload length, then file size, type, index and CRC
    public static void initUpgradeCheckCDM(byte[] filesize, byte type, byte idx, byte[] crc)
    {
        // Byte 3 is 0x08 because the payload is 4 size bytes, 1 type byte, 1 index byte and 2 CRC
        // bytes; bytes 12 to 15 stay zero. filesize needs at least 4 bytes and crc at least 2,
        // otherwise an ArrayIndexOutOfBoundsException is thrown. Bytes are copied in the order
        // given, without swapping.
        upgradeCheckCDM = new byte[]{0x61, 0x62, (byte)0x80, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        upgradeCheckCDM[4] = filesize[0];
        upgradeCheckCDM[5] = filesize[1];
        upgradeCheckCDM[6] = filesize[2];
        upgradeCheckCDM[7] = filesize[3];

        upgradeCheckCDM[8] = type;

        upgradeCheckCDM[9] = idx;

        upgradeCheckCDM[10] = crc[0];
        upgradeCheckCDM[11] = crc[1];
    }

    public static void initUpgradeCheckEcuCDM(byte[] filesize, byte type, byte idx, byte[] crc)
    {
        // Same layout as initUpgradeCheckCDM with opcode 0x83 instead of 0x80, stored in its own
        // field so IoT and ECU frames do not overwrite each other.
        upgradeCheckEcuCDM = new byte[]{0x61, 0x62, (byte)0x83, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        upgradeCheckEcuCDM[4] = filesize[0];
        upgradeCheckEcuCDM[5] = filesize[1];
        upgradeCheckEcuCDM[6] = filesize[2];
        upgradeCheckEcuCDM[7] = filesize[3];

        upgradeCheckEcuCDM[8] = type;

        upgradeCheckEcuCDM[9] = idx;

        upgradeCheckEcuCDM[10] = crc[0];
        upgradeCheckEcuCDM[11] = crc[1];
    }

    // 16-byte frame: header, opcode, payload length, then start address, data length and data
    public static void initUpgradeSendDataCDM(byte[] startaddr, byte[] datalen, byte[] data)
    {
        // Byte 3 is 0x06: 2 address, 2 length and 2 data bytes. Only the first two bytes of data
        // are copied, whatever its length, and bytes 10 to 15 stay zero. Example: startaddr
        // {0x00,0x10}, datalen {0x00,0x02} and data {0xAA,0xBB} give bytes 4 to 9 as 00 10 00 02
        // AA BB.
        upgradeSendDataCDM = new byte[]{0x61, 0x62, (byte)0x81, 0x06, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        upgradeSendDataCDM[4] = startaddr[0];
        upgradeSendDataCDM[5] = startaddr[1];

        upgradeSendDataCDM[6] = datalen[0];
        upgradeSendDataCDM[7] = datalen[1];

        upgradeSendDataCDM[8] = data[0];
        upgradeSendDataCDM[9] = data[1];
    }

    public static void initUpgradeSendEcuDataCDM(byte[] startaddr, byte[] datalen, byte[] data)
    {
        // ECU counterpart with opcode 0x84; same layout, and each argument again needs at least
        // two bytes.
        upgradeSendDataEcuCDM = new byte[]{0x61, 0x62, (byte)0x84, 0x06, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        upgradeSendDataEcuCDM[4] = startaddr[0];
        upgradeSendDataEcuCDM[5] = startaddr[1];

        upgradeSendDataEcuCDM[6] = datalen[0];
        upgradeSendDataEcuCDM[7] = datalen[1];

        upgradeSendDataEcuCDM[8] = data[0];
        upgradeSendDataEcuCDM[9] = data[1];
    }
}
