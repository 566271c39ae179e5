/*
 * Lets the user pick a firmware update for either the Bluetooth module (type 0, a zip sent through
 * the Nordic DFU service) or the ECU (type 1, a binary handed to DevicePanelNewActivity), then
 * downloads it and drives the transfer to completion. Two unauthenticated JSON requests fill
 * versionList; a row click downloads the file on a worker thread, and restartOAD then sends the
 * upgrade request over Bluetooth. Encrypted replies arrive through mGattUpdateReceiver and are
 * dispatched by dataUnsolveProcess to the size, file or DFU steps. OAD_State, update_type,
 * oadBytes and the retry counters are shared by the receiver, the DFU listener and a one-second
 * timer handler. The timer resends requests, enforces timeouts and shows the final success dialog.
 */
package com.raltanex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.LogUtils;
import com.clj.fastble.BleManager;
import com.pelvivo.view.BatteryView;
import com.google.gson.Gson;
import com.raltanex.app.App;
import com.raltanex.app.AppCMD;
import com.raltanex.bean.CMDBean;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.dfu.DfuService;
import com.raltanex.dialog.IOTVersionInputDialog;
import com.raltanex.util.AESUtils;
import com.raltanex.util.AesEntryDetry;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.UpdateVersion;
import com.raltanex.util.Util;
import com.greendrivenew.R;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Every callback that changes OAD_State or the views is delivered through main-thread handlers,
 * runOnUiThread, or the receiver and listener registered here, so the state fields below are read
 * and written from one thread.
 */
public class DeviceFirmwareUpdateNewActivity extends Activity {
    private final static String TAG = "RaltaNex";
    private TextView debug_message;
    private String SoftwareVersion;
    private String HardwareVersion;
    private BatteryView device_update_progress;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks if the app has permission to write to device storage
     * <p>
     * If the app does not has permission then the user will be prompted to grant permissions
     */

    public void verifyStoragePermissions(Activity activity) {
        // Requests the write permission together with the storage group; the activity argument is
        // not used, since the request is always made for this instance. Granting needs no extra
        // work because the file code later simply uses the granted access.
        XXPermissions.with(this)
                .permission(Permission.WRITE_EXTERNAL_STORAGE)
                .permission(Permission.Group.STORAGE)
                .request(new OnPermissionCallback() {


                    @Override
                    public void onGranted( List<String> permissions, boolean allGranted) {


                    }

                    // A denial that may still be asked again is left as is; the request is
                    // repeated only when onCreate runs again.
                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (doNotAskAgain) {
                            // 如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(DeviceFirmwareUpdateNewActivity.this, permissions);
                        }
                    }
                });

    }

    /**
     * One-second ticker driving handlerstartTimer; a cancelled Timer cannot be scheduled again, so
     * startTimer always builds a new one.
     */
    private Timer timer;
    private BluetoothDevice selectedDevice;

    protected Context context;

    /**
     * Update phase: OADStop means idle, so rows may start an update and quit leaves directly;
     * OADStart means a request was sent and the timer resends it; OADBatch means the file is being
     * transferred; OADSuccess makes the next timer tick show the success dialog.
     */
    private int OAD_State;
    private final int OADStop = 0;
    private final int OADStart = 1;
    private final int OADBatch = 2;
    private final int OADSuccess = 3;
    private int Trytimers;

    private Date startDate;
    private Date endDate;
    /**
     * Whole downloaded firmware file held in memory; its length goes into the file-size command,
     * and the bytes themselves are handed over for the ECU transfer.
     */
    private byte[] oadBytes;
    private Button btn_current_update;

    /**
     * Last DFU failure text, either the message from onError or "DFU abort".
     */
    String dfuErr;

    /**
     * Plain action strings that the broadcasts from the Bluetooth layer must carry exactly;
     * makeGattUpdateIntentFilter subscribes to all four of them.
     */
    private static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    private static final String ACTION_WRITE_SUCCESS = "ACTION_WRITE_SUCCESS";
    private static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    private static final String EXTRA_DATA = "EXTRA_DATA";
    private static final String EXTRA_DATA_PACK_INDEX = "EXTRA_DATA_PACK_INDEX";
    private static final String EXTRA_DATA_PACK_TOTAL = "EXTRA_DATA_PACK_TOTAL";
    /**
     * Handles three of the four subscribed actions; ACTION_GATT_CONNECTED matches the filter but
     * has no branch here, so it is ignored.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            byte[] data;

            if (ACTION_DATA_AVAILABLE.equals(action)) {
                data = intent.getByteArrayExtra(EXTRA_DATA);

                // The extra holds the still-encrypted notification bytes; dataUnsolveProcess
                // decrypts them and advances the update.
                dataUnsolveProcess(data);

            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                // A dropped link only matters in the middle of an update; while idle or after
                // success it is ignored.
                if (OAD_State != OADSuccess && OAD_State != OADStop)
                {

                    if(OAD_State== OADBatch && update_type==0)
                    {
                        // the link is expected to drop while DFU is running
                        return;
                    }

                    // For any other mid-update disconnect the update cannot continue, so the
                    // dialog's only button restarts at MainActivity and ends the process through
                    // FinishCurrentAndPanelActivity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceFirmwareUpdateNewActivity.this);
                    builder.setTitle(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.Notice));
                    builder.setMessage(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.Disconnected));
                    builder.setPositiveButton(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            FinishCurrentAndPanelActivity();
                        }
                    });
                    builder.show();
                }
            } else if (ACTION_WRITE_SUCCESS.equals(action)) {
                // Per-packet write confirmations are tracked only for the ECU transfer, where
                // DevicePanelNewActivity sends oadBytes piece by piece and reports each packet's
                // index and the total.
                if (update_type == 1) {
                    int pos = intent.getIntExtra(EXTRA_DATA_PACK_INDEX, 0);

                    // The default of 5 keeps the percentage below from dividing by zero when the
                    // total extra is absent.
                    int total = intent.getIntExtra(EXTRA_DATA_PACK_TOTAL, 5);

                    if (pos == total) {

                        // The last packet marks success only after ota_timeout_count, which the
                        // timer raises once per second while starting or transferring, has passed
                        // 10; the next timer tick then shows the success dialog.
                        if (ota_timeout_count > 10) OAD_State = OADSuccess;

                        LogUtils.i("OTA SUCCESS data:%d", total);
                    }
                    // Integer percentage of packets written, e.g. packet 3 of 12 gives 3 * 100 /
                    // 12 = 25.
                    device_update_progress.updateBattery(pos * 100 / total);
                    LogUtils.i("OTA S data:" + pos + "/" + total);
                }
            }
        }
    };

    /**
     * Offered updates, at most one Bluetooth entry and one ECU entry per query; it is cleared in
     * onCreate and filled only on the main thread from the HTTP callbacks.
     */
    List<UpdateVersion> versionList = new ArrayList<>();
    /**
     * getItem and getItemId return placeholders because each row reads versionList directly by its
     * position.
     */
    BaseAdapter updateAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            if (versionList == null) return 0;
            return versionList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // View-holder pattern: a new row inflates and caches its child views in the tag, and a
            // recycled row reuses that cache instead of searching again.
            ViewHolder holder = null;
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_device_firmware_adapter, null);
                holder.tv_sversion = (TextView) convertView.findViewById(R.id.tv_sversion);
                holder.tv_note = (TextView) convertView.findViewById(R.id.tv_note);
                holder.btn_update = (Button) convertView.findViewById(R.id.btn_update_fw);
                convertView.setTag(holder);//与view绑定
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tv_note.setText(versionList.get(position).desc);
            holder.tv_sversion.setText("" + versionList.get(position).sversion);
            Log.i("tag", "versionList:" + versionList.get(position).sversion);
            btn_current_update = holder.btn_update;
            // The listener is set again on every bind because a recycled row may have shown
            // another position; the final position makes the click use this row's entry.
            holder.btn_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clicks while an update is running are ignored, so a second download cannot
                    // overwrite the file or the shared state in use.
                    if (OAD_State == OADStop) {


                        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceFirmwareUpdateNewActivity.this);
                        builder.setTitle(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.Notice));
                        builder.setMessage(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.oad_caution_content));
                        builder.setNegativeButton(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });
                        builder.setPositiveButton(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                startDate = new Date(System.currentTimeMillis());
                                // Shows 5 percent straight away as feedback while the download,
                                // which may take a while, runs.
                                device_update_progress.updateBattery(5);

                                UpdateVersion version = versionList.get(position);

                                // Only starts the download; everything after it continues in
                                // startDownloadFile's main-thread callback.
                                startDownloadFile(version.type, version.url);
                            }
                        });
                        builder.show();
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tv_sversion;

            TextView tv_note;
            Button btn_update;
        }
    };

    /**
     * Reason 0 shows the rejection text used when the device answers negatively; any other value
     * shows the update-error text used for timeouts. Either dialog closes itself after 2 seconds.
     */
    void show_notice_info(int reason) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.Notice));

        if (reason == 0) builder.setMessage(this.getResources().getString(R.string.oad_reject_content));
        else builder.setMessage(this.getResources().getString(R.string.Fireware_updateError));

        builder.setCancelable(true);

        final AlertDialog dlg = builder.create();
        dlg.show();


        // The handler is created on the calling main thread, so the delayed dismiss runs there
        // too.
        Handler dismisHandler = new Handler();

        dismisHandler.postDelayed(new Runnable() {

            public void run() {

                dlg.dismiss(); // when the task active then close the dialog

            }

        }, 2000); // after 2 second (or 2000 miliseconds), the task will be active.


    }

    /**
     * Puts the update into OADStart and sends the upgrade request for the ECU when update_type is
     * above 0, otherwise for the Bluetooth module; the device's answer comes back through the
     * receiver. It is called with 0 after a download and by the timer with the rising retry count,
     * which is shown in the debug text.
     */
    void restartOAD(int n) {
        TextView txt = (TextView) findViewById(R.id.tv_debug);

        txt.setText("Download success ,Retry:" + n);

        OAD_State = OADStart;
        device_update_progress.updateBattery(5);

        if (update_type > 0) {
            IoTBluetooth.sendCMDToDevice(AppCMD.upgradeECUCMDBean);
        } else {
            IoTBluetooth.sendCMDToDevice(AppCMD.upgradeCMDBean);
        }


    }

    /**
     * Target of the current update, 0 for the Bluetooth module and 1 for the ECU; it is copied
     * from the chosen entry only after its download succeeds.
     */
    int update_type = 0;
    /**
     * Tracks the receiver registration so it is registered and unregistered in pairs;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    boolean IsGattUpdateRegister = false;

    /**
     * Runs on the worker thread started by startDownloadFile and copies the URL body into filename
     * in 1024-byte chunks. Any exception is shown to the user on the main thread and returns
     * false; reaching the end of the stream returns true.
     */
    boolean downloadFileStore(String filename, String fUrl) {
        try {
            URL url = new URL(fUrl);


            // The policy applies only to this worker thread and only logs disk and network use, so
            // it never stops the download.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
            StrictMode.setThreadPolicy(policy);

            URLConnection connection = url.openConnection();

            // getContentLength gives -1 when the server sends no length; the value is only logged.
            LogUtils.i("长度 :" + connection.getContentLength());
            InputStream input = connection.getInputStream();
            byte data[] = new byte[1024];

            File ffile = new File(filename);
            FileOutputStream output = new FileOutputStream(ffile);
            int count;

            // read returns the number of bytes it filled, so a final partial chunk, say 300 of
            // 1024, writes only those 300 bytes; -1 marks the end of the stream.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                output.flush();
            }

            output.close();

            input.close();


        } catch (Exception e) {
            // This code runs on the download thread, so the views and the tip are updated on the
            // main thread.
            runOnUiThread(() -> {
                TextView txt = (TextView) findViewById(R.id.tv_debug);

                txt.setText("Download error:" + e.getMessage());

                Util.showTips(DeviceFirmwareUpdateNewActivity.this, "Download Error:\r\n" + e.getMessage());
            });
            return false;
        }

        return true;
    }

    private String newFilename;

    /**
     * Saves the file under the app's files directory using the last URL segment as its name, e.g.
     * ".../7/ecu.bin" becomes files/ecu.bin. The update_type parameter shadows the field until the
     * download has succeeded.
     */
    void startDownloadFile(int update_type, String furl) {
        String path = getApplicationContext().getFilesDir().getAbsolutePath();

        newFilename = path + "/" + furl.substring(furl.lastIndexOf("/") + 1);
        File ffile = new File(newFilename);

        // Removes the copy from an earlier download so that a new one is written in its place.
        if (ffile.exists()) ffile.delete();

        // the download runs off the main thread; its result is handled back on it
        new Thread(() -> {
            boolean downloaded = downloadFileStore(newFilename, furl);
            runOnUiThread(() -> {
                if (downloaded) {
                    // The field changes only on success, so a failed download leaves the previous
                    // target in place.
                    this.update_type = update_type;
                    if (this.update_type == 0) {
                        // The DFU starter needs the zip as a Uri; the ECU path uses the loaded
                        // bytes instead.
                        fileStreamUri = Uri.fromFile(ffile);
                    }

                    // Loads the file for both targets, since the ECU transfer, the size command
                    // and the log lines all use oadBytes.
                    oadBytes = loadFile(newFilename);

                    // The counters are zeroed before restartOAD switches to OADStart, because the
                    // timer's 20- and 30-second limits count from this point.
                    OAD_State = OADStop;
                    ota_timeout_count = 0;
                    retry_times = 0;
                    Trytimers = 0;

                    restartOAD(0);
                } else {
                    // Resets the progress display; OAD_State is still OADStop, so the user can
                    // pick an update again.
                    device_update_progress.updateBattery(0);
                }
            });
        }).start();
    }

    /**
     * Compares the language code, so "zh" returns true and "en" false; it selects which changelog
     * text the list shows.
     */
    public boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    /**
     * Reads the whole file into an array sized by available(); if the file cannot be opened, the
     * stack trace is printed and null is returned.
     */
    public static byte[] loadFile(String fileName) {
        File localFile = new File(fileName);
        byte[] localfileBytes = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(localFile);
            localfileBytes = new byte[fileInputStream.available()];
            fileInputStream.read(localfileBytes);
            fileInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return localfileBytes;
    }

    /**
     * Taps on the logo for the hidden manual-update dialog; it is reset 5 seconds after the first
     * tap, so the sixth tap must come within that time.
     */
    int click_count = 0;
    /**
     * Created while the activity is built on the main thread, so it handles messages there; the
     * HTTP callbacks send message 1 to refresh the list from their worker threads.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    updateAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    private IOTVersionInputDialog versionInputDialog;

    /**
     * Sets up the views, asks for storage access, registers the Bluetooth receiver and DFU
     * listener, then either offers a forced Bluetooth DFU or queries the server, and finally
     * starts the timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_firmware_update);
        final SharedPreferencesClass sp = new SharedPreferencesClass(DeviceFirmwareUpdateNewActivity.this);
        // Until the user agrees once, an explanation dialog comes before the system request;
        // refusing only shows a toast, and the rest of the screen still works.
        String allow_Store = sp.read_data("StoreAccess");
        if (!allow_Store.equals("Yes")) {
            Dialog alertDialog = new AlertDialog.Builder(DeviceFirmwareUpdateNewActivity.this, R.style.dialog).setTitle(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.permisson_notice)).setMessage(getResources().getString(R.string.store_permisson_notice)).setPositiveButton(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.agree), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sp.wirte_data("StoreAccess", "Yes");
                    verifyStoragePermissions(DeviceFirmwareUpdateNewActivity.this);

                }
            }).setNegativeButton(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.refuse), new DialogInterface.OnClickListener() {
                @Override

                public void onClick(DialogInterface dialog, int which) {

                    Toast.makeText(DeviceFirmwareUpdateNewActivity.this, "You have rejected Store Permission and cannot use this function", Toast.LENGTH_SHORT).show();

                }
            }).create();

            alertDialog.show();
        } else {
            verifyStoragePermissions(DeviceFirmwareUpdateNewActivity.this);


        } //检查操作权限


        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON //屏幕常亮
        );

        TextView ven = (TextView) findViewById(R.id.ecu_version_str);
        ven.setText(R.string.ecu_version);
        TextView viot = (TextView) findViewById(R.id.iot_version_str);
        viot.setText(R.string.display_version);
        debug_message = (TextView) findViewById(R.id.tv_debug);
        debug_message.setText("");
        TextView tv_caution = (TextView) findViewById(R.id.tv_update_caution);
        tv_caution.setVisibility(View.GONE);

        final Intent intent = getIntent();

        // Labels built as "V" + hardware + "." + firmware, e.g. hardware 2 and firmware 15 give
        // "V2.15"; the ECU values fill HardwareVersion and the Bluetooth values fill
        // SoftwareVersion.
        HardwareVersion = "V" + App.ecu_hardversion + "." + App.ecu_firmwareversion;

        SoftwareVersion = "V" + App.iot_hardversion + "." + App.iot_firmwareversion;


        device_update_progress = (BatteryView) findViewById(R.id.device_update_progress);


        TextView tv_fw_s = (TextView) findViewById(R.id.tv_fw_s);
        tv_fw_s.setText(SoftwareVersion);
        TextView tv_fw_h = (TextView) findViewById(R.id.tv_fw_h);
        tv_fw_h.setText(HardwareVersion);
        findViewById(R.id.deviceinfos_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        quit();
                    }
                });

        // Turns Bluetooth on if it is off, since every update step goes over it.
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth();
        }
        // onResume checks the same flag, so the receiver is not registered twice.
        if (!IsGattUpdateRegister) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            IsGattUpdateRegister = true;
        }

        findViewById(R.id.device_update_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                click_count++;

                // For example, taps one to five only count; the sixth makes the count 6, which is
                // above 5, so the manual dialog opens and counting restarts.
                if (click_count > 5) {
                    click_count = 0;
                    showMannulUpdatePage();
                }

                // The first tap schedules the 5-second reset; if the dialog already opened, the
                // reset only sets an already zeroed count to 0 again.
                if (click_count == 1) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            click_count = 0;
                            LogUtils.d("count reset");
                        }
                    }, 5000);

                }
            }
        });

        ListView lv = findViewById(R.id.device_update_listview);

        lv.setAdapter(updateAdapter);
        // Starts with an empty list so only the results of this query are shown.
        versionList.clear();

        fileType = 0;


        // Registered before any DFU can start so no progress event is missed; onDestroy removes
        // it.
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
        // When the caller sets the "enfore_dfu" extra, the saved Bluetooth package is offered
        // again instead of querying the server.
        if (intent.getBooleanExtra("enfore_dfu", false)) {
            froce_iot_dfu_page_show();
        } else {
            check_new_firmware();
        }
        // onResume runs right after this, cancels this timer and starts a fresh one.
        startTimer();
    }

    /**
     * Builds the download URL from the dialog's type and version in the same layout the server
     * query uses, e.g. type 1 with version 12 gives URL_BASE + product_id + "/" + ecu_hardversion
     * + "/12/ecu.bin". Type 0 points to app_dfu_package.zip under the Bluetooth hardware version.
     */
    private void showMannulUpdatePage() {
        versionInputDialog = new IOTVersionInputDialog(context, 0);
        versionInputDialog.setConfirmClickListener(new IOTVersionInputDialog.onConfirmClickListener() {
            @Override
            public void onConfirm(int type, int version) {
                String furl = App.URL_BASE + App.product_id + "/";
                if (type > 0)
                    furl = furl + App.ecu_hardversion + "/" + version + "/ecu.bin";
                else {
                    furl = furl + App.iot_hardversion + "/" + version + "/app_dfu_package.zip";
                }
                // Skips the newer-version check, so any version the user types can be installed.
                startDownloadFile(type, furl);
            }
        });
        versionInputDialog.show();
    }

    /**
     * Sends two asynchronous GETs, one for the Bluetooth module's info.json and one for the ECU's
     * ecu_info.json. Each adds a list entry when the file has notify above 0 and a version above
     * the device's current one. The callbacks run on OkHttp worker threads, so the list and views
     * are changed through runOnUiThread.
     */
    public void sendRequestWithOkHttp() {
        String ecurl = App.URL_BASE + App.product_id + "/" + App.ecu_hardversion + "/ecu_info.json";
        String iotr = App.URL_BASE + App.product_id + "/" + App.iot_hardversion + "/info.json";

        // Each request gives up after 5 seconds and is not retried; a failure is only logged, so
        // that target simply has no entry.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)//设置连接超时时间
                .writeTimeout(5, TimeUnit.SECONDS)//设置写超时时间
                .readTimeout(5, TimeUnit.SECONDS)//设置读超时时间
                .retryOnConnectionFailure(false)//失败后重试连接，默认true
                .build();
        Request iotq = new Request.Builder()
                .url(iotr)
                .build();
        client.newCall(iotq).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (e instanceof SocketTimeoutException) {
                    //判断超时异常
                }
                if (e instanceof ConnectException) {
                    //判断连接异常
                }
                LogUtils.i(e);
            }

            // Logs when the callback object is garbage collected, which marks the end of the
            // request in the log.
            @Override
            protected void finalize() throws Throwable {
                LogUtils.i("http end");
                super.finalize();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    LogUtils.i("iot get json file", responseData);
                    Gson gson = new Gson();
                    UpdateVersion versionObj = new UpdateVersion();
                    // Gson fills UpdateInfo by field name; keys missing from the JSON keep the
                    // class defaults, so notify 0 means no entry.
                    UpdateInfo updateInfo = gson.fromJson(responseData, UpdateInfo.class);

                    // For example, with Bluetooth hardware 3, firmware 14 on the device and
                    // version 15 with notify 1 on the server, the entry reads "Bluetooth V3.15";
                    // an equal version or notify 0 adds nothing.
                    if (updateInfo.notify > 0 && App.iot_firmwareversion < updateInfo.version) {
                        if (isZh()) {
                            versionObj.desc = updateInfo.changelogCN;
                        } else {
                            versionObj.desc = updateInfo.changelogEN;
                        }

                        versionObj.url = App.URL_BASE + App.product_id + "/" + App.iot_hardversion + "/" + updateInfo.version + "/app_dfu_package.zip";
                        versionObj.sversion = "Bluetooth V" + App.iot_hardversion + "." + updateInfo.version;
                        versionObj.type = 0;
                        // the list adapter's data may only change on the main thread
                        runOnUiThread(() -> versionList.add(versionObj));

                        TextView tv_caution = (TextView) findViewById(R.id.tv_update_caution);
                        // views may only be touched on the main thread
                        runOnUiThread(() -> tv_caution.setVisibility(View.VISIBLE));
                    }
                    // runOnUiThread called from this worker thread posts to the main queue, and
                    // this message is queued after it, so the entry is added before the adapter
                    // refreshes.
                    handler.sendEmptyMessage(1);

                } else {
                    LogUtils.i("iot no get json file");
                }
                // Only a successful Bluetooth response sends the refresh above, while the ECU
                // callback below sends it for any response.
                response.body().close();//关闭流
            }
        });

        // Same flow for the ECU, producing an entry of type 1 that points to ecu.bin under the ECU
        // hardware version.
        client.newCall(new Request.Builder().url(ecurl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (e instanceof SocketTimeoutException) {
                    //判断超时异常
                    LogUtils.i(e);
                }
                if (e instanceof ConnectException) {
                    //判断连接异常
                    LogUtils.i(e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseData = response.body().string();
                    LogUtils.i("ecu get json file", responseData);
                    Gson gson = new Gson();
                    UpdateVersion versionObj = new UpdateVersion();
                    UpdateInfo updateInfo = gson.fromJson(responseData, UpdateInfo.class);
                    if (updateInfo.notify > 0 && App.ecu_firmwareversion < updateInfo.version) {
                        if (isZh()) {
                            versionObj.desc = updateInfo.changelogCN;
                        } else {
                            versionObj.desc = updateInfo.changelogEN;
                        }
                        versionObj.url = App.URL_BASE + App.product_id + "/" + App.ecu_hardversion + "/" + updateInfo.version + "/ecu.bin";
                        versionObj.sversion = "ECU  V" + App.ecu_hardversion + "." + updateInfo.version;
                        versionObj.type = 1;
                        // the list adapter's data may only change on the main thread
                        runOnUiThread(() -> versionList.add(versionObj));
                        TextView tv_caution = (TextView) findViewById(R.id.tv_update_caution);
                        // views may only be touched on the main thread
                        runOnUiThread(() -> tv_caution.setVisibility(View.VISIBLE));
                    }

                } else {
                    LogUtils.i("ecu no get json file");
                }
                handler.sendEmptyMessage(1);
                response.body().close();//关闭流
            }
        });

    }


    private void check_new_firmware() {
        this.sendRequestWithOkHttp();
    }

    /**
     * Every exit through finish, including quit and FinishCurrentAndPanelActivity, returns
     * RESULT_OK with flag 2 to the caller.
     */
    @Override
    public void finish() {
        // 数据是使用Intent返回
        Intent intent = new Intent();
        // 把返回数据存入Intent
        intent.putExtra("flag", 2);
        // 设置返回数据
        DeviceFirmwareUpdateNewActivity.this.setResult(RESULT_OK, intent);
        // 关闭Activity
        super.finish();
    }

    /**
     * Leaves at once when idle or finished; otherwise asks first. Choosing forced quit sets
     * OADStop and calls onBackPressed, which comes back here and now takes the leave branch.
     */
    void quit() {
        if (OAD_State == OADStop || OAD_State == OADSuccess) {
            // Calls the superclass directly, because this class's onBackPressed routes back into
            // quit.
            super.onBackPressed();
            finish();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceFirmwareUpdateNewActivity.this);
            builder.setTitle(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.Notice));
            builder.setMessage(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.oad_caution_content));
            builder.setNegativeButton(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.Forced_Quit), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    // exit
                    OAD_State = OADStop;
                    DeviceFirmwareUpdateNewActivity.this.onBackPressed();
                }
            });
            builder.setPositiveButton(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.Continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });
            builder.show();
        }
    }

    @Override
    public void onBackPressed() {
        quit();
    }


    /**
     * Runs once per second on the main thread. In OADStart it counts seconds, resends the request
     * and ends in a forced DFU or an error. In OADBatch it limits the transfer time, and in
     * OADSuccess it shows the result once.
     */
    Handler handlerstartTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (OAD_State == OADStart) {
                ota_timeout_count++;

                // The check uses the value before the increment, so ticks one to six only count
                // and the seventh resends; with retry_times reset each time, a request goes out
                // about every 7 seconds.
                if (retry_times++ > 5) {
                    retry_times = 0;
                    oad_retry_cnt++;
                    restartOAD(oad_retry_cnt);
                }

                // After 31 seconds without leaving OADStart the update stops with the error
                // notice.
                if (ota_timeout_count > 30) {
                    OAD_State = OADStop;

                    TextView txt = (TextView) findViewById(R.id.tv_debug);
                    txt.setText("");

                    show_notice_info(1);
                } else if (ota_timeout_count > 20 && update_type == 0) {
                    TextView txt = (TextView) findViewById(R.id.tv_debug);
                    txt.setText("Fore DFU");
                    onUploadClicked();
                }
            } else if (OAD_State == OADBatch) {
                // Keeps ota_timeout_count from the start phase, so the 120 limit includes that
                // time; e.g. 8 seconds spent starting leaves about 113 seconds for the transfer.
                retry_times = 0;
                oad_retry_cnt = 0;
                Trytimers++;
                ota_timeout_count++;
                debug_message.setText("loading:" + ota_timeout_count);

                if (ota_timeout_count > 120) {
                    OAD_State = OADStop;

                    show_notice_info(1);
                }
            } else if (OAD_State == OADSuccess) {
                // Set back to OADStop first so the next tick does not show the dialog again.
                OAD_State = OADStop;
                retry_times = 0;
                oad_retry_cnt = 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceFirmwareUpdateNewActivity.this);
                builder.setTitle(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.Notice));
                builder.setMessage(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.device_oad_success));
                builder.setPositiveButton(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        // Restarts the app at SplashActivity in a fresh task and ends the process,
                        // so everything reloads after the new firmware.
                        Intent in = new Intent(DeviceFirmwareUpdateNewActivity.this, SplashActivity.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(in);
                        System.exit(0);
                    }
                });
                builder.show();
            }

        }
    };

    /**
     * Fires first after 1 second and then every second; the TimerTask runs on the timer's own
     * thread, so it only posts a message to the main-thread handler.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                handlerstartTimer.sendMessage(msg);
            }
        }, 1000, 1000);

    }

    /**
     * Opens MainActivity, tells the panel activity to exit, finishes this screen and ends the
     * process.
     */
    void FinishCurrentAndPanelActivity() {

        startActivity(new Intent(DeviceFirmwareUpdateNewActivity.this, MainActivity.class));

        DevicePanelNewActivity.getDevicePanNewActivity().SystemExit();

        finish();
        System.exit(0);
    }

    /**
     * Cancels any running timer before starting a new one, so only one ticks at a time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!IsGattUpdateRegister) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            IsGattUpdateRegister = true;
        }
        if (timer != null) {
            timer.cancel();
        }
        startTimer();
    }

    @Override
    protected void onPause() {
        // Stops the ticks while the screen is hidden, so timeouts and resends do not advance in
        // the background.
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * Undoes what onCreate set up: the receiver if it is still registered, the DFU listener and
     * the timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (IsGattUpdateRegister) {
            unregisterReceiver(mGattUpdateReceiver);
        }
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);

        timer.cancel();
        timer = null;

    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_WRITE_SUCCESS);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Ignores null or empty input, then decrypts it; a failed decryption is logged and the packet
     * dropped. The decrypted bytes must be at least five long: index 2 selects the response and
     * index 4 holds its result.
     */
    public void dataUnsolveProcess(byte[] data) {

        if (data == null || data.length == 0)
            return;

        byte[] dataDecrypt = null;

        try {
            dataDecrypt = AesEntryDetry.decrypt(data);
            LogUtils.i("onCharacteristicChanged decrypt success");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i("onCharacteristicChanged decrypt failure");
        }

        if (dataDecrypt == null)
            return;

        // Logs the received bytes before decryption, in lowercase hex.
        LogUtils.i("0x：" + AESUtils.BytetohexString(data).toLowerCase());


        switch (dataDecrypt[2]) {
            case (byte) 0x80:
                // For 0x80, any result other than 0x01 starts the Bluetooth DFU whatever
                // update_type is, while 0x01 starts it only when update_type is 0.
                if (dataDecrypt[4] != 0x01) {
                    sendUpgradeFile(0);
                } else if (this.update_type == 0) {
                    sendUpgradeFile(0);
                }
                break;
            case (byte) 0x81:
                // For 0x81 a result other than 0x01 stops the update with the rejection notice;
                // 0x01 sends the file for the current target.
                if (dataDecrypt[4] != 0x01) {
                    OAD_State = OADStop;
                    show_notice_info(0);
                } else sendUpgradeFile(this.update_type);
                break;
            case (byte) 0x82:
                byte chr_result = dataDecrypt[4];
                break;
            case (byte) 0x92:
                LogUtils.i("cmd92");
                break;
            case (byte) 0x90:
                byte RespState = dataDecrypt[4];
                // For 0x90 a result other than 0x01 stops the update; 0x01 sends the file size,
                // but only for the ECU.
                if (RespState != 0x01) {
                    OAD_State = OADStop;
                    show_notice_info(0);
                } else if (this.update_type == 1) sendUpgradeFileSize(this.update_type);
                break;
            case (byte) 0x91:
                RespState = dataDecrypt[4];
                // For 0x91 a result other than 0x01 stops the update; 0x01 sends the file for the
                // current target.
                if (RespState != 0x01) {
                    OAD_State = OADStop;
                    show_notice_info(0);
                } else {
                    sendUpgradeFile(this.update_type);
                }
                break;
        }

    }

    /**
     * Writes oadBytes.length as four bytes into positions 4 to 7 of the size command for the
     * target, stores the array back with setCmd and sends it. It needs oadBytes from a finished
     * download and stops quietly if the command bean is null.
     */
    private void sendUpgradeFileSize(int updateType) {
        CMDBean appCMDBean;
        if (updateType == 0)
            appCMDBean = AppCMD.upgradeFileSizeCMDBean;
        else
            appCMDBean = AppCMD.upgradeECUFileSizeCMDBean;
        if (appCMDBean == null) return;
        byte[] changeCmd = appCMDBean.getCmd();

        byte[] len = AESUtils.intToByte4(oadBytes.length);
        System.arraycopy(len, 0, changeCmd, 4, 4);
        appCMDBean.setCmd(changeCmd);
        IoTBluetooth.sendCMDToDevice(appCMDBean);
    }

    /**
     * The Bluetooth module goes through the DFU service in onUploadClicked. The ECU switches to
     * OADBatch and hands all bytes to DevicePanelNewActivity, whose per-packet results come back
     * as ACTION_WRITE_SUCCESS.
     */
    private void sendUpgradeFile(int updateType) {
        if (updateType == 0) {
            LogUtils.i("IOT OTA data :" + oadBytes.length + "bytes");
            onUploadClicked();
        } else {
            OAD_State = OADBatch;
            LogUtils.i("ECU OTA data :" + oadBytes.length + "bytes");
            DevicePanelNewActivity.iot_update_data(oadBytes);

        }
    }

    /**
     * Uri of the DFU zip, set after a Bluetooth download or by the forced-DFU dialog.
     */
    Uri fileStreamUri;
    /**
     * Seconds counted by the timer since the last download or forced start.
     */
    int ota_timeout_count;
    /**
     * Timer ticks since the last resend of the upgrade request.
     */
    int retry_times;
    /**
     * Number of resends, shown in the debug text by restartOAD.
     */
    int oad_retry_cnt;
    private int fileType;

    /**
     * Switches to OADBatch before dropping the app's own Bluetooth link, so neither the disconnect
     * nor the 20-second rule in the timer reacts to it. It then stops the panel's service, waits 2
     * seconds and starts the DFU service against the same address with settings read from
     * preferences. If a DFU service is already running, it sends an abort and starts nothing.
     */
    public void onUploadClicked() {
        OAD_State = OADBatch;
        debug_message.setText("Runing dfu");

        // Unregisters the receiver because the link it listens to is being closed for the DFU.
        if (IsGattUpdateRegister) {
            unregisterReceiver(mGattUpdateReceiver);
            IsGattUpdateRegister = false;
        }

        DevicePanelNewActivity.mBleService.disconnectDevice();
        DevicePanelNewActivity.mBleService.stopSelf();


        try {
            // Pauses the calling thread for 2 seconds so the link closed above is down before the
            // DFU service connects.
            Thread.sleep(2000);
        } catch (Exception ex) {
        }

        String mac_addr = DevicePanelNewActivity.mDeviceAddress;

        selectedDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac_addr);


        if (isDfuServiceRunning()) {
            cancelUpload();
            return;
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean keepBond = preferences.getBoolean("settings_keep_bond", false);
        // Packet receipt notifications are on by default only below Android M, and an unreadable
        // packet count falls back to the library's default value.
        final boolean packetReceiptNotificationEnabled = preferences.getBoolean("settings_packet_receipt_notification_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        final String numberOfPacketsString = preferences.getString("settings_number_of_packets", String.valueOf(DfuServiceInitiator.DEFAULT_PRN_VALUE));

        int numberOfPackets;

        try {
            numberOfPackets = Integer.parseInt(numberOfPacketsString);
        } catch (final NumberFormatException e) {
            numberOfPackets = DfuServiceInitiator.DEFAULT_PRN_VALUE;
        }

        // Normal, non-forced DFU with a 400 ms delay before each data object and the library's
        // experimental buttonless option for secure DFU turned on.
        final DfuServiceInitiator starter = new DfuServiceInitiator(selectedDevice.getAddress())
                .setDeviceName(selectedDevice.getName())
                .setKeepBond(keepBond)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(packetReceiptNotificationEnabled)
                .setPacketsReceiptNotificationsValue(numberOfPackets)
                .setPrepareDataObjectDelay(400L)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // The zip comes from the Uri, with newFilename as its path; the service's own notification
        // is turned off, and the listener cancels any that remain.
        starter.setZip(fileStreamUri, newFilename);
        starter.setDisableNotification(true);

        // Progress and results come back through dfuProgressListener.
        starter.start(this, DfuService.class);
    }

    /**
     * Sends a control broadcast to the running DFU service
     */
    private void cancelUpload() {
        // Asks a running DFU service to abort through the local broadcast action and extra the
        // Nordic library listens for.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        final Intent stopAction = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        stopAction.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", DfuBaseService.ACTION_ABORT);
        broadcastManager.sendBroadcast(stopAction);
    }

    /**
     * Treats the last two characters of the address as one hex byte and replaces them with that
     * byte plus one, e.g. "3F" becomes "40". "FF" wraps to "00" without carrying into the byte
     * before; the address must be at least two characters long.
     */
    private String get_dfu_mac(String mac_addr) {
        byte[] macChars = mac_addr.getBytes();
        byte[] lastHexChars = new byte[2];


        lastHexChars[0] = macChars[macChars.length - 2];
        lastHexChars[1] = macChars[macChars.length - 1];

        String lastHex = new String(lastHexChars);

        byte[] lastByte = AESUtils.hexToByteArray(lastHex);

        lastByte[0]++;

        String nextHex = AESUtils.bytesToHexString(lastByte, lastByte.length);

        byte[] nextHexChars = nextHex.getBytes();

        macChars[macChars.length - 2] = nextHexChars[0];
        macChars[macChars.length - 1] = nextHexChars[1];

        String dfuMac = new String(macChars);
        LogUtils.i(dfuMac);

        return dfuMac;

    }

    /**
     * Returns true if DfuService appears among the running services reported by the
     * ActivityManager, matched by its class name.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }


    /**
     * Mirrors DFU events in the debug text and the progress bar. Completion sets OADSuccess after
     * 200 ms so the timer shows the success dialog; abort and error set OADStop and record dfuErr.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {

            debug_message.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            debug_message.setText(R.string.dfu_status_starting);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(DfuBaseService.NOTIFICATION_ID);

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            debug_message.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            debug_message.setText(getString(R.string.dfu_uploading_percentage, percent));
            // With several parts, e.g. part 2 of 2, the text names the part, otherwise it shows
            // the generic uploading text; the bar always gets the percentage.
            if (partsTotal > 1)
                debug_message.setText(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            else
                debug_message.setText(R.string.dfu_status_uploading);
            device_update_progress.updateBattery(percent);
            LogUtils.i("OTA S data:%d", percent);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            debug_message.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            debug_message.setText(R.string.dfu_status_disconnecting);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            debug_message.setText(R.string.dfu_status_completed);

            // After 200 ms it shows the success toast, sets OADSuccess for the next timer tick and
            // removes any leftover DFU notification.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTransferCompleted();
                    OAD_State = OADSuccess;
                    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            debug_message.setText(R.string.dfu_status_aborted);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {


                    onUploadCanceled();
                    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
            // OADStop is set right away, while the toast and notification cleanup follow 200 ms
            // later.
            dfuErr = "DFU abort";
            OAD_State = OADStop;
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            showErrorMessage(message);
            dfuErr = message;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
            // Stopping here lets the user pick an update again and makes quit leave directly.
            OAD_State = OADStop;

        }
    };

    /**
     * Callback called when file transfer (upload to the Service) is completed
     */
    private void onTransferCompleted() {
        // Shows the DFU success text.
        showToast(R.string.dfu_success);
    }

    public void onUploadCanceled() {
        // Shows the DFU aborted text.
        showToast(R.string.dfu_aborted);
    }

    private void showErrorMessage(final String message) {

        // Shows the DFU error message in a short toast, prefixed with "Upload failed: ".
        showToast("Upload failed: " + message);
    }

    /**
     * Shows a toas message
     *
     * @param messageResId the resource id of the message to be shown
     */
    private void showToast(final int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a toast message
     *
     * @param message the message to be shown
     */
    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers to resend files/app_dfu_package.zip, the name a Bluetooth package download is saved
     * under. Agreeing starts the DFU only if that file exists; otherwise nothing happens, and the
     * dialog has no other button.
     */
    private void froce_iot_dfu_page_show() {
        Dialog alertDialog = new AlertDialog.Builder(DeviceFirmwareUpdateNewActivity.this, R.style.dialog).setTitle(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.Notice)).setMessage("The device last update failed. Please update again").setPositiveButton(DeviceFirmwareUpdateNewActivity.this.getResources().getString(R.string.agree), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String path = getApplicationContext().getFilesDir().getAbsolutePath();
                newFilename = path + "/app_dfu_package.zip";
                File ffile = new File(newFilename);

                if (ffile.exists()) {
                    fileStreamUri = Uri.fromFile(ffile);
                    ota_timeout_count = 0;
                    retry_times = 0;
                    Trytimers = 0;
                    onUploadClicked();
                }

            }
        }).create();
        alertDialog.show();

    }

    /**
     * Gson target for the info files; the field names must match the JSON keys, and notify 0 or a
     * version that is not newer adds no list entry.
     */
    public static class UpdateInfo {
        int notify = 0;
        int version = 0;
        String changelogCN = "";
        String changelogEN = "";

    }
}
