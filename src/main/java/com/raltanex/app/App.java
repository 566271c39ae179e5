/*
 * Application subclass that sets up shared libraries and notification channels when the process
 * starts, and keeps app-wide state in public static fields that other classes read and write
 * directly, such as the connected Bluetooth device, connection flags, firmware versions and GPS
 * readings. onCreate picks the firmware download base URL from the strKey string resource and, for
 * one brand value, replaces two static Typeface fields with a bundled font through reflection. The
 * static fields have no synchronization and are shared by every thread.
 */
package com.raltanex.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Vibrator;

import com.blankj.utilcode.util.Utils;
import com.clj.fastble.data.BleDevice;
import com.raltanex.util.AesEntryDetry;
import com.raltanex.util.LanguageUtils;
import com.raltanex.util.PermissionInterceptor;
import com.greendrivenew.R;
import com.hjq.permissions.XXPermissions;
import com.qw.soul.permission.SoulPermission;

import java.lang.reflect.Field;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class App extends Application {

    public static BluetoothGatt mBluetoothGatt;

    /**
     * Id of the low-importance channel created in onCreate on Android O and later; notifications
     * meant for that channel must use this same id.
     */
    public static final String CONNECTED_DEVICE_CHANNEL="connected_device_channel";

    public static int test_mode=0;

    public static String ble_mac = "";
    public static String iot_imei = "";

    public static boolean ble_connect_flag = false;

    public Vibrator mVibrator;

    public static boolean adminPermission=false;

    public static boolean canSetTopic=false;

    public static boolean first_run_flag = true;

    public static int batStateCode=0;

    public static int iotStateCode=0;

    public static int ecuStateCode=0;

    public static long iotTestTime=0;

    public static int iotTestState=0;

    public static final int OLD_DEVICE = 1;

    public static final int IOT_DEVICE = 2;

    public static final int IOT_DFU_DEVICE = 3;

    /**
     * Default firmware base URL; onCreate overwrites it only when strKey matches one of its
     * branches, otherwise this value stays.
     */
    public static String URL_BASE="http://firmware.example:8800/app/firmware/";

    /**
     * DeviceAdapter compares this with brand strings each time it binds a row.
     */
    public static String AppNameString;

    public static BleDevice LastBleDevice;

    public static BleDevice currentBleDevice;

    public static int device_type=0;

    public static int iot_firmwareversion=0;
    public static int iot_hardversion=0;
    public static int ecu_firmwareversion=0;
    public static int ecu_hardversion=0;

    public static int product_id=0;

    public static boolean check_gps_peroid=false;

    public static int gps_valid=0;

    public static double lontitude=0;

    public static double latitude=0;

    public static int satelite_num=0;

    public static int rssi=0;

    public static int mcc=0x00;

    public static int mnc=0x00;

    public static int roaming=0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first, so the language callbacks see every Activity created after this point.
        registerActivityLifecycleCallbacks(LanguageUtils.callbacks);
        // Stores this Application for Utils.getApp(), which AppCMD uses to read resources and the
        // external files directory.
        Utils.init(this);
        SoulPermission.init(this);

        // Notification channels exist only from API 26, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);

            NotificationChannel channel = new NotificationChannel(CONNECTED_DEVICE_CHANNEL, getString(R.string.channel_connected_devices_title), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.channel_connected_devices_description));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // The branches are exclusive and the first match decides URL_BASE; only the "zinc" branch
        // also replaces fonts.
        if (getResources().getString(R.string.strKey).equals("norway"))
        {
            URL_BASE = "http://firmware.example:8800/app/brand1_firmware/";
        }
        else if(getResources().getString(R.string.strKey).equals("efox")) {
            URL_BASE = "http://firmware.example:8800/app/brand2_firmware/";
        }
        else if (getResources().getString(R.string.strKey).equals("zinc"))
        {
            URL_BASE = "http://firmware.example:8800/app/brand3_firmware/";
            // Runs during onCreate, before any Activity exists.
            replaceSystemDefaultFont(this,"font/zinc.ttf");
        }
        else if(getResources().getString(R.string.strKey).equals("")){
            URL_BASE = "http://firmware.example:8800/app/brand4_firmware/";
        }

        AesEntryDetry.setAesKey("".getBytes());

        // Set globally, so it applies to every later XXPermissions request in the app.
        XXPermissions.setInterceptor(new PermissionInterceptor());
    }

    /**
     * Each field gets its own Typeface created from the same asset file; createFromAsset throws if
     * the asset path does not exist, and that is not caught here.
     */
    public void replaceSystemDefaultFont(Context context, String ttfName) {
        replaceTypefaceField("MONOSPACE", createTypeface(context, ttfName));
        replaceTypefaceField("DEFAULT_BOLD", createTypeface(context, ttfName));
    }
    private Typeface createTypeface(Context context, String ttfName) {
        return Typeface.createFromAsset(context.getAssets(), ttfName);
    }
    /**
     * set(null, value) writes the static field of Typeface; if the field is missing or cannot be
     * written, the stack trace is printed and the previous typeface stays.
     */
    private void replaceTypefaceField(String fieldName, Object value) {
        try {
            Field defaultField = Typeface.class.getDeclaredField(fieldName);
            defaultField.setAccessible(true);
            defaultField.set(null, value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
