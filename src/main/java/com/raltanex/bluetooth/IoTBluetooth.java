/*
 * Decodes encrypted replies from a scooter's IoT module into static telemetry, app-wide status
 * fields and per-field byte buffers, and encrypts and sends commands back. dataUnsolveProcess
 * decrypts each packet and reads the function code at byte 2. For most codes it copies the payload
 * from byte 4 on, and several replies trigger the next request so that multi-part values arrive in
 * sequence. Every outgoing command passes through the static sendCMDToDevice(byte[], String),
 * which stamps the token captured from the 0x01 reply into bytes 12–15 before encrypting, so
 * commands carry the device token only once a 0x01 reply has been handled. The upgrade helpers
 * load a firmware image into iotFileBuffer, and sendUpgradeFileSize later reports that image's
 * length.
 */
package com.raltanex.bluetooth;

import android.app.AlertDialog;
import android.os.Handler;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.raltanex.activity.DevicePanelNewActivity;
import com.raltanex.app.App;
import com.raltanex.app.AppCMD;
import com.raltanex.bean.CMDBean;
import com.raltanex.services.ScooterParas;
import com.raltanex.util.AesEntryDetry;
import com.greendrivenew.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class IoTBluetooth {
    /**
     * Four-byte device token from the 0x01 reply; it is static because the static send methods
     * stamp it into every command.
     */
    private static final byte[] TOKEN = new byte[4];
    /**
     * Telemetry from the 0x26 and 0x27 replies, held statically so readers need no instance; each
     * reply overwrites the previous values.
     */
    public static int ecu_status;
    byte[] repeat_byte;
    String repeat_name;
    public static int bms_soc;
    public static int iot_soc;
    public static int ecu_temp;
    public static int motor_temp;
    public static int trip_time;
    public static int vehicle_status;
    public static int speed;
    public static int trip_distance;
    public static int total_trip_time;
    public static int total_trip_distance;
    public static int ecu_flag;
    /**
     * Reassembled from the 0xba–0xbd segments via copyReplySegment; its 48 bytes cap the combined
     * length of those segments.
     */
    private byte[] replyPublishTopicByte = new byte[48];

    boolean newversion_check_enable = false;
    boolean check_version_peroid = false;

    /**
     * Write position inside the current multi-segment reply buffer. The first code of each group
     * (0xae, 0xb2, 0xb6, 0xba) resets it, and each accepted segment advances it by its length. All
     * four groups share it, so their segments must not interleave.
     */
    byte replyOffset = 0;
    /**
     * Whether the device token has been received.
     */
    public static boolean get_token_success = false;
    private final int BUFFER_SIZE = 2 * 1024;

    private AlertDialog alertDialog;
    private boolean alreadyDownIOT;
    private boolean alreadyDownECU;
    private byte[] iotFileBuffer;

    /**
     * Buffers for fixed-chunk replies: chunk n of a group lands at n*8 (n*10 for ICCID), so a
     * 32-byte buffer holds four chunks and any unfilled bytes stay zero.
     */
    private byte[] replyNameByte = new byte[32];
    private byte[] replyIpByte = new byte[32];
    private byte[] replyPortByte = new byte[32];
    private byte[] replyAPNByte = new byte[32];
    private byte[] replyUserByte = new byte[32];
    private byte[] replyPawdByte = new byte[32];
    private byte[] replyIMEIByte = new byte[15];
    private byte[] replyNetUserByte = new byte[16];
    private byte[] replyNetPassByte = new byte[16];
    private byte[] replyUniqueTopicByte = new byte[48];
    private byte[] replyCommonTopicByte = new byte[48];
    private byte[] replySNByte = new byte[32];
    private byte[] replyIccidByte = new byte[32];
    private byte[] replyBleKey = new byte[16];
    private boolean needCheckoutVersion;
    private boolean needCheckoutEcuVersion;

    private boolean isIOTUpgrade = true;
    private boolean isNewVersion = false;

    private String iotHardVersion;
    private String iotFirVersion;
    private String ecuHardVersion;
    private String ecuFirVersion;
    private int upgradeVersion;
    /**
     * Schedules the delayed follow-up requests sent after the token reply and the 0x26 reply.
     */
    private Handler handler = new Handler();

    public static String sn_number;

    private boolean scrollLog = true;
    private boolean repeat = false;
    private int offset = 0;
    private Queue<byte[]> cmdQueue = new LinkedList<>();
    /**
     * Ride-mode parameters, refreshed from the 8-byte payload of each 0x35 reply.
     */
    public ScooterParas scooterPara = new ScooterParas();
    private String log = "";
    private boolean isIOTLog = false;


    private Handler mHandler = new Handler();

    boolean RepeatLast = false;
    int check_version_times = 0;

    /**
     * 经过AES加密解密之后的数据解析处理
     *
     * @param data
     */
    public void dataUnsolveProcess(byte[] data) {
        // Null or empty input is ignored before any decryption is attempted.
        if (data == null || data.length == 0) {
            return;
        }
        byte[] value = null;
        try {
            // A decryption failure leaves value null, and the packet is dropped just below.
            value = AesEntryDetry.decrypt(data);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i("onCharacteristicChanged decrypt failure");
        }
        if(value ==null)
            return;
        int func = value[2];
        LogUtils.d("iot", "HEX："+com.raltanex.util.AESUtils.BytetohexString(value).toLowerCase());




        switch (value[2]) {
            case (byte) 0xab:
            case (byte) 0xac:
                // func and (byte)0xab are both sign-extended, so 0xab gives slot 0 and 0xac gives
                // (-84) - (-85) = 1, which is byte offset 8 of the 16-byte key.
                System.arraycopy(value, 4, replyBleKey, (func - (byte) 0xab) * 8, 8);
                break;
            case (byte) 0xc1:
            case (byte) 0xc2:
                System.arraycopy(value, 4, replySNByte, (func - (byte) 0xc1) * 8, 8);
                // The SN string is built only when the second half arrives, from all 32 buffer
                // bytes, so bytes past the two chunks remain in it as zero characters.
                if((byte) 0xc2 == value[2]){
                    sn_number = new String(replySNByte);

                }
                break;

            // The token occupies payload bytes 4–7. After it is stored, the version read is sent
            // at once, and newversion_check_enable is set only if that command exists.
            case (byte) 0x01:  //get the token
                TOKEN[0] = value[4];
                TOKEN[1] = value[5];
                TOKEN[2] = value[6];
                TOKEN[3] = value[7];
                get_token_success = true;

                LogUtils.d("iot","Token received");


                CMDBean Cmd = AppCMD.getCMDBean("read_ver");
                if (Cmd != null) {
                    sendCMDToDevice(Cmd);
                    newversion_check_enable = true;
                }
                // Ride mode, SN part one and SN part two follow in 50 ms steps. Each step is
                // scheduled from inside the previous one only when its command exists, so a
                // missing rideModeCMDBean also skips both SN requests.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppCMD.rideModeCMDBean != null) {
                            sendCMDToDevice(AppCMD.rideModeCMDBean);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppCMD.snCMDBean != null) {
                                        sendCMDToDevice(AppCMD.snCMDBean);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppCMD.sn2CMDBean != null)
                                                    sendCMDToDevice(AppCMD.sn2CMDBean);
                                            }
                                        },50);
                                    }
                                }
                            },50);
                        }
                    }
                },50);
                break;

            case (byte) 0x35:
                byte[] data1 = new byte[8];
                System.arraycopy(value, 4, data1, 0, 8);
                scooterPara.update_para(data1);
                LogUtils.i("ride mode:" + com.raltanex.util.AESUtils.BytetohexString(value).toLowerCase());
                break;

            // The group's first code resets replyOffset and deliberately falls through, so
            // 0xae–0xb1 append their segments in arrival order; the segment length is taken from
            // byte 3.
            case (byte) 0xae:
                replyOffset=0;
            case (byte) 0xaf:
            case (byte) 0xb0:
            case (byte) 0xb1:
                if (copyReplySegment(value, replyNameByte))
                    replyOffset+=value[3];
                break;

            // Same reset-and-append scheme as the name group, here into the 48-byte unique topic
            // buffer.
            case (byte) 0xb2:
                replyOffset=0;
            case (byte) 0xb3:
            case (byte) 0xb4:
            case (byte) 0xb5:
                if (copyReplySegment(value, replyUniqueTopicByte))
                    replyOffset+=value[3];
                break;

            // Same scheme for the common topic, starting at 0xb6.
            case (byte) 0xb6:
                replyOffset=0;
            case (byte) 0xb7:
            case (byte) 0xb8:
            case (byte) 0xb9:
                if (copyReplySegment(value, replyCommonTopicByte))
                    replyOffset+=value[3];
                break;

            // Same scheme for the publish topic, starting at 0xba.
            case (byte) 0xba:
                replyOffset=0;
            case (byte) 0xbb:
            case (byte) 0xbc:
            case (byte) 0xbd:
                if (copyReplySegment(value, replyPublishTopicByte))
                    replyOffset+=value[3];
                break;

            // In these fixed 8-byte chunks, the code minus the group's first code picks the slot;
            // for example, 0x0b gives (0x0b - 0x08) * 8 = 24, the last slot of the 32-byte user
            // buffer.
            case (byte) 0x08:
            case (byte) 0x09:
            case (byte) 0x0a:
            case (byte) 0x0b:
                System.arraycopy(value, 4, replyUserByte, (func-0x08)*8, 8);
                break;
            case (byte) 0x0c:
            case (byte) 0x0d:
            case (byte) 0x0e:
            case (byte) 0x0f:
                System.arraycopy(value, 4, replyPawdByte, (func-0x0c)*8, 8);
                break;
            case (byte) 0x10:
            case (byte) 0x11:
            case (byte) 0x12:
                System.arraycopy(value, 4, replyIpByte, (func-0x10)*8, 8);
                break;
            // The port arrives as a single chunk, always stored at offset 0.
            case (byte) 0x13:
                System.arraycopy(value, 4, replyPortByte, (func-0x13)*8, 8);
                break;
            case (byte) 0x14:
            case (byte) 0x15:
            case (byte) 0x16:
                System.arraycopy(value, 4, replyAPNByte, (func-0x14)*8, 8);
                break;
            case (byte) 0x18:
            case (byte) 0x19:
                System.arraycopy(value, 4, replyNetUserByte, (func-0x18)*8, 8);
                break;
            case (byte) 0x1a:
            case (byte) 0x1b:
                System.arraycopy(value, 4, replyNetPassByte, (func-0x1a)*8, 8);
                break;

            // The first ICCID part requests the second part, then falls through to store its own
            // 10 bytes at offset 0; 0x21 stores its bytes at offset 10.
            case (byte) 0x20:
                sendCMDToDevice(AppCMD.ICCID2CMDBean);
            case (byte) 0x21:
                System.arraycopy(value, 4, replyIccidByte, (func - 0x20) * 10, 10);
                break;

            // Version fields sit two bytes apart starting at byte 4, with the product id at byte
            // 12. The App values always update, but the display strings are rebuilt only while
            // check_version_peroid is false.
            case (byte) 0x22:   //get the hardware version
                App.product_id = com.raltanex.util.AESUtils.bytes2int(value,12);
                App.iot_hardversion = com.raltanex.util.AESUtils.bytes2int(value,4);
                App.iot_firmwareversion = com.raltanex.util.AESUtils.bytes2int(value,6);
                App.ecu_hardversion = com.raltanex.util.AESUtils.bytes2int(value,8);
                App.ecu_firmwareversion = com.raltanex.util.AESUtils.bytes2int(value,10);

                if(!check_version_peroid){
                    iotHardVersion = " IOT hardware version:" + App.iot_hardversion;
                    iotFirVersion = " IOT firmware version:" + com.raltanex.util.AESUtils.bytes2int(value,6);
                    ecuHardVersion = " ECU hardware version:" + com.raltanex.util.AESUtils.bytes2int(value,8);
                    ecuFirVersion = " ECU firmware version:" + com.raltanex.util.AESUtils.bytes2int(value,10);
                }
                break;

            // Satellite count and GPS validity are raw bytes. Latitude is 10 ASCII characters
            // parsed as a double, and a parse failure keeps the previous App.latitude. The
            // longitude half is requested right afterwards.
            case (byte) 0x23:

                App.satelite_num = value[4];
                App.gps_valid = value[5];
                byte[] latitudeByte = new byte[10];
                System.arraycopy(value, 6, latitudeByte, 0, 10);
                try {
                    App.latitude = Double.valueOf(new String(latitudeByte));
                }catch (Exception e){
                    e.printStackTrace();
                }
                sendCMDToDevice(AppCMD.GPS2CMDBean);
                break;
            // Longitude, 10 ASCII characters from byte 4, answers the GPS2 request made by 0x23.
            case (byte) 0x24:
                byte[] longitudeByte = new byte[10];
                System.arraycopy(value, 4, longitudeByte, 0, 10);
                try {
                    App.lontitude = Double.valueOf(new String(longitudeByte));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            // MNC is 3 ASCII digits at bytes 6–8 and MCC is 2 at bytes 9–10, and a failed parse
            // leaves the old value. The state codes at bytes 12–14 are stored as raw signed bytes.
            case (byte) 0x25:
                App.roaming = value[4];
                App.rssi = value[5];
                byte[] mncByte = new byte[3];
                System.arraycopy(value, 6, mncByte, 0, 3);
                try {
                    App.mnc = Integer.valueOf(new String(mncByte));
                }catch (Exception e){
                    e.printStackTrace();
                }

                byte[] mccByte = new byte[2];
                System.arraycopy(value, 9, mccByte, 0, 2);
                try {
                    App.mcc = Integer.valueOf(new String(mccByte));
                }catch (Exception e){
                    e.printStackTrace();
                }
                App.iotStateCode = value[12];
                App.ecuStateCode = value[13];
                App.batStateCode = value[14];
                break;

            // Masking with 0xff keeps the status and temperatures in 0–255, while trip time, trip
            // distance and speed come from multi-byte fields starting at bytes 5, 9 and 11. The
            // second vehicle-info request follows 20 ms later.
            case (byte) 0x26:
                vehicle_status = value[4]&0xff;
                trip_time = (int) com.raltanex.util.AESUtils.bytesToLong(value,5);
                trip_distance = com.raltanex.util.AESUtils.bytes2int(value,9);
                speed = com.raltanex.util.AESUtils.bytes2int(value,11);
                ecu_temp = value[13]&0xff;
                motor_temp = value[14]&0xff;
                ecu_status = value[15] &0xff;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppCMD.vehicleInfo2CMDBean != null)
                            sendCMDToDevice(AppCMD.vehicleInfo2CMDBean);
                    }
                },20);
                break;

            // Total distance is read from byte 5 and total time from byte 9; unlike the masked
            // fields of 0x26, both SoC bytes are stored as signed values.
            case (byte) 0x27:
                ecu_flag = value[4]&0xff;
                total_trip_time = (int) com.raltanex.util.AESUtils.bytesToLong(value,9);
                total_trip_distance = (int) com.raltanex.util.AESUtils.bytesToLong(value,5);
                iot_soc = value[13];
                bms_soc = value[14];
                break;


            default:
                break;

        }
    }

    /**
     * Copies value[3] bytes from payload byte 4 into dest at replyOffset. It returns false without
     * copying when the packet is shorter than 4 bytes or the length is negative, runs past the
     * packet, or would overflow dest; for example, offset 40 with length 12 into a 48-byte topic
     * is refused because 52 > 48.
     */
    private boolean copyReplySegment(byte[] value, byte[] dest) {
        if (value.length < 4) {
            return false;
        }
        int len = value[3];
        if (len < 0 || 4 + len > value.length || replyOffset < 0 || replyOffset + len > dest.length) {
            LogUtils.i("reply segment length out of range");
            return false;
        }
        System.arraycopy(value, 4, dest, replyOffset, len);
        return true;
    }

    /**
     * Fills the test command's own array: byte 3 is set to 8 (the payload length), byte 4 holds
     * the test state, and bytes 5–8 hold the test time truncated to int. setTestInfoFlag records
     * that a report was sent.
     */
    private void sendTestInfo() {
        CMDBean testCMD = AppCMD.testCMDBean;
        byte[] data = testCMD.getCmd();
        byte[] time = com.raltanex.util.AESUtils.longToByte4((int)App.iotTestTime);
        data[3] = 0x08;
        data[4] = (byte) App.iotTestState;
        System.arraycopy(time, 0, data, 5, 4);
        setTestInfoFlag = true;
        testCMD.setCmd(data);
        sendCMDToDevice(testCMD);
    }


    /**
     * Set once sendTestInfo has sent a report; nothing in this class clears it.
     */
    boolean setTestInfoFlag  = false;




    /**
     * A null bean is reported and skipped, and only beans that need no input are forwarded to the
     * byte-level sender below.
     */
    public static void sendCMDToDevice(CMDBean cmdBean) {
        if (cmdBean == null) {
            System.out.println("cmdBean 为空");
            return;
        }

        byte[] data = cmdBean.getCmd();

        if (cmdBean.isNeedInput()) {
            if (cmdBean.getId().equals("light_on")) {
            } else if (cmdBean.getId().equals("alarm_on")) {

            } else if (cmdBean.getId().equals("Set_ride_mode")) {

            }
        } else {
            sendCMDToDevice(data, cmdBean.getName()); //正常指令发送
        }
    }

    /**
     * Writes into the caller's array: the current token overwrites bytes 12–15, so cmd must hold
     * at least 16 bytes. Only those first 16 bytes are encrypted. For a longer command, the
     * ciphertext block is followed by the plain tail; for example, a 20-byte cmd goes out as 16
     * encrypted bytes plus bytes 16–19 unchanged.
     */
    public static void sendCMDToDevice(byte[] cmd, String cmdName) {
        cmd[12] = TOKEN[0];
        cmd[13] = TOKEN[1];
        cmd[14] = TOKEN[2];
        cmd[15] = TOKEN[3];
        byte[] temp = new byte[16];
        System.arraycopy(cmd, 0, temp, 0, 16);
     byte[] data = new byte[cmd.length];

            LogUtils.d("app send", "HEX："+com.raltanex.util.AESUtils.BytetohexString(cmd).toLowerCase());




            byte[] encryptCmd = null;
            try {
                encryptCmd = AesEntryDetry.encrypt(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An encryption failure drops the command after logging its name.
            if (encryptCmd == null) {
                LogUtils.i("data (" + cmdName + ")encrypt failure");
                return;
            }
            if(cmd.length>16) {
                // only the first 16 bytes are encrypted, the rest is sent as is
                System.arraycopy(encryptCmd, 0, data, 0, 16);
                System.arraycopy(cmd, 16, data, 16, cmd.length - 16);
                DevicePanelNewActivity.iot_send_data(data);
            }else if(encryptCmd != null){
                DevicePanelNewActivity.iot_send_data(encryptCmd);
            }
    }



    /**
     * Mode 1 and mode 2 pick the two IoT images and mode 3 picks the ECU image. Any other value,
     * or a missing file, shows the not-found toast and leaves iotFileBuffer unchanged. The buffer
     * is sized from available() and filled with a single read call.
     */
    private void loadUpgradeFile(int i) {
        File file = null;
        if (i==1) {
            file = new File(AppCMD.IOT_DOWN_PATH + File.separator + "app1.bin");
        } else if (i==2) {
            file = new File(AppCMD.IOT_DOWN_PATH + File.separator + "app2.bin");
        } else if (i==3) {
            file = new File(AppCMD.IOT_DOWN_PATH + File.separator + "ecu.bin");
        }
        if (file != null && file.exists()) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(file);
                try {
                    int available = fileInputStream.available();
                    iotFileBuffer = new byte[available];
                    fileInputStream.read(iotFileBuffer);

                    byte[] bytes = new byte[16];
                    System.arraycopy(iotFileBuffer, 0, bytes, 0, 16);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            ToastUtils.showShort(R.string.file_not_exist);
        }
    }

    /**
     * Modes 1 and 2 use the IoT size command, and any other mode uses the ECU one. The loaded
     * image's length goes into bytes 4–7, so loadUpgradeFile must have filled iotFileBuffer first.
     * Nothing is sent if the chosen bean is null.
     */
    private void sendUpgradeFileSize(int mode) {
        CMDBean cmdBean1 = null;

        if (mode == 1 || mode == 2) {
            cmdBean1 = AppCMD.upgradeFileSizeCMDBean;
        } else
            cmdBean1 = AppCMD.upgradeECUFileSizeCMDBean;
        if (cmdBean1 == null) return;
        byte[] cmd = cmdBean1.getCmd();
        byte[] size = com.raltanex.util.AESUtils.intToByte4(iotFileBuffer.length);
        System.arraycopy(size, 0, cmd, 4, 4);
        cmdBean1.setCmd(cmd);
        sendCMDToDevice(cmdBean1);
    }

}
