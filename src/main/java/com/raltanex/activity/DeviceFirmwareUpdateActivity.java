/*
 * Downloads a firmware image chosen from a server list and streams it to a Bluetooth device
 * through DevicePanelActivity. onCreate fetches the version list as JSON into versionList, which
 * updateAdapter shows. After the user confirms a row, a worker thread downloads the file and then
 * calls restartOAD, which sends the start command. From then on mGattUpdateReceiver moves the
 * string state in OAD_State forward on incoming notification data: RXD handles the start reply and
 * loads the file, then the receiver sends a first frame, 128-byte pages via sendOADBatch, an 04
 * and a last frame until SUCCESS. A one-second Timer ticks handlerstartTimer, which counts
 * Trytimers during page sending and calls restartOAD when no acknowledgement resets it.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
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

import com.pelvivo.view.BatteryView;
import com.raltanex.app.App;
import com.raltanex.bluetooth.OADDataManager;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.HttpIo;
import com.raltanex.util.PhoneCallBack;
import com.raltanex.util.UpdateVersion;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFirmwareUpdateActivity extends Activity {

    /**
     * Both versions come from intent extras and are shown in the header; the hardware version also
     * goes into the list query so the server filters by it.
     */
    private String HardwareVersion;
    private String SoftwareVersion;
    /**
     * Serial number from the launching screen; RXD hex-encodes it into the command sent once the
     * device accepts the start request.
     */
    private String SN;
    /**
     * Name of the launching screen; when it equals DeviceControlActivity, ignoring case, the list
     * query adds show_all=1.
     */
    private String Activity;
    /**
     * Progress bar driven through updateBattery: 5 at start, 30 at the first frame, 50 when pages
     * begin and 50 to 100 while they are sent.
     */
    private BatteryView device_update_progress;

    /**
     * startDate is taken when the user confirms an update and endDate at SUCCESS; their difference
     * is shown in seconds in the success dialog.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Absolute path on external storage where the download is written; RXD later reads it back
     * with loadFile.
     */
    private String newFilename;

    /**
     * Hex text from notifications, appended packet by packet until it holds an AA…AC packet or a
     * state step consumes it; many steps reset it to "" so the next match starts fresh.
     */
    private String stringReceiveBuffer;
    private byte[] oadBytes; // 要升级的字节数;
    /**
     * Index of the last 128-byte page, not a count: a 1000-byte image gives (1000 - 1) / 128 = 7,
     * so pages 0 to 7 are sent and page 7 holds the final 104 bytes.
     */
    private int oadBytesPage; // 要升级的固件页面数

    /**
     * Upload state as plain strings: "NULL" (idle), OADStart, OADStart_END, OADBatch_FRIST,
     * OADBatch_FINISH, OADEnd and SUCCESS. quit and the disconnect handler treat "NULL" and
     * SUCCESS as not busy.
     */
    private String OAD_State = "NULL";

    /**
     * Trytimers must be at most this value for a page to be (re)sent; above it the timer also
     * shows "Timer Out".
     */
    private int OADBatch_TryTimes = 4; // 每包累计尝试重发次数上限
    private int OADBatchIndex = 0; // Batch编号；
    /**
     * Shared by the receiver, which increments it on each page send and zeroes it on an 06, and by
     * the timer, which increments it once a second in OADBatch_FRIST; restartOAD zeroes it too.
     */
    private int Trytimers = 0; // 超时计数；
    private static final String TAG = "RaltaNex";
    /**
     * Reassigned in getView to the button of the row bound most recently.
     */
    private Button btn_current_update;// 当前的升级按钮；
    /**
     * Replaced by startTimer; onResume and onPause cancel the current one so no more than one
     * ticks at a time.
     */
    private Timer timer;

    /**
     * Reads the versions and caller name from the intent, fills the header and requests the
     * firmware list when the network is up; without a network a dialog offers only an exit. The
     * one-second timer is started at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_firmware_update);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // tv_debug serves as the status line for the whole update; most steps overwrite it with
        // the current OAD_State.
        TextView textView = (TextView) this.findViewById(R.id.tv_debug);
        textView.setText("");

        Intent intent = this.getIntent();
        HardwareVersion = intent.getStringExtra("HardwareVersion");
        SoftwareVersion = intent.getStringExtra("SoftwareVersion");
        SN = intent.getStringExtra("SN");
        Activity = intent.getStringExtra("Activity");

        device_update_progress = (BatteryView) this
                .findViewById(R.id.device_update_progress);

        ((TextView) this.findViewById(R.id.tv_fw_s))
                .setText(SoftwareVersion);
        ((TextView) this.findViewById(R.id.tv_fw_h))
                .setText(HardwareVersion);

        this.findViewById(R.id.deviceinfos_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quit();
                    }
                });

        ListView lv = (ListView) this
                .findViewById(R.id.device_update_listview);
        // The adapter is bound before the list arrives, so the list starts empty and fills when
        // the handler gets message 1.
        lv.setAdapter(updateAdapter);
        if (Util.isNetworkConnected(this)) {

            // The query URL carries the hardware version; only the parameters differ between the
            // two cases.
            String url = "http://app.vendor.example:8800/beibaoshi/index.php?hversion="
                    + HardwareVersion;
            if (Activity.equalsIgnoreCase("DeviceControlActivity")) {
                url = "http://app.vendor.example:8800/beibaoshi/index.php?show_all=1&hversion="
                        + HardwareVersion;
            }

            if (Util.isNetworkConnected(DeviceFirmwareUpdateActivity.this)) {
                // The dialog stays until the response handler below dismisses it through
                // Util.xh_pDialog.
                Util.showprogressdialog(DeviceFirmwareUpdateActivity.this,
                        "Loading...", true, false);
                // A Handler made with no Looper argument binds to the current thread, here the
                // main thread, so handleMessage below can touch views directly.
                PhoneCallBack phoneCallBack = new PhoneCallBack(
                        new Handler() {
                            @Override
                            public void handleMessage(android.os.Message msg) {
                                try {
                                    if (Util.xh_pDialog != null) {
                                        Util.xh_pDialog.dismiss();
                                    }
                                    String result = msg.obj.toString();
                                    // Clearing first means each response replaces the list rather
                                    // than adding to it.
                                    versionList.clear();
                                    JSONArray jsonArray;
                                    try {
                                        jsonArray = new JSONArray(result
                                                .toString());
                                        if (jsonArray.length() > 0) {
                                            // Walks the array from its end, so versionList holds
                                            // the server's entries in reverse order.
                                            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                                JSONObject j = jsonArray
                                                        .getJSONObject(i);
                                                UpdateVersion version = new UpdateVersion();
                                                version.desc = j
                                                        .getString("desc");
                                                // Shown as hardware and software version joined, for
                                                // example "H2 / 1.3"; the parsing requires desc,
                                                // hversion, sversion, downloadURL and downloadURL_2
                                                // on every entry.
                                                version.sversion = j
                                                        .getString("hversion")
                                                        + " / "
                                                        + j.getString("sversion");
                                                version.url = j
                                                        .getString("downloadURL");
                                                version.url_2 = j
                                                        .getString("downloadURL_2");
                                                versionList.add(version);
                                            }
                                        } else {
                                            // An empty array means no versions; the raw response
                                            // text is shown in the status line instead.
                                            TextView textView = (TextView) DeviceFirmwareUpdateActivity.this
                                                    .findViewById(R.id.tv_debug);
                                            textView.setText(result + "");
                                        }
                                        // Sent for empty results too, so the list is redrawn
                                        // empty.
                                        handler.sendEmptyMessage(1);
                                    } catch (JSONException e) {
                                        // A missing key makes getString throw here; entries parsed
                                        // before it stay in versionList, but no refresh message is
                                        // sent, so the list does not redraw.
                                        e.printStackTrace();
                                        Util.showTips(
                                                DeviceFirmwareUpdateActivity.this,
                                                e.getMessage());
                                    }
                                } catch (Exception err) {
                                    err.printStackTrace();
                                    Util.showTips(
                                            DeviceFirmwareUpdateActivity.this,
                                            err.getMessage());
                                }
                            };
                        });
                // HttpIo is given the activity, the URL and the callback wrapping the handler
                // above.
                new HttpIo(this, url, phoneCallBack);
            } else {
                Util.showTips(
                        DeviceFirmwareUpdateActivity.this,
                        getResources().getString(
                                R.string.Network_connection_failed));
            }
        } else {
            // With no network the OK button finishes the screen and then calls System.exit(0),
            // ending the whole process.
            new AlertDialog.Builder(this)
                    .setTitle(
                            getResources().getString(
                                    R.string.Notice))
                    .setMessage(
                            getResources().getString(
                                    R.string.Network_connection_failed))
                    .setPositiveButton(
                            getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    DeviceFirmwareUpdateActivity.this
                                            .finish();
                                    System.exit(0);
                                }
                            }).create().show();
        }
        // onResume will cancel this timer and start another, since it runs right after onCreate.
        startTimer();
    }

    // 固件版本列表适配器；
    List<UpdateVersion> versionList = new ArrayList<UpdateVersion>();
    /**
     * Rows come straight from versionList by position; getCount guards against a null list.
     */
    BaseAdapter updateAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            if (versionList == null) {
                return 0;
            }
            return versionList.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads versionList directly, so getItem and getItemId only return
            // placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // Caches the row's views in the row's tag so recycled rows skip findViewById.
        class ViewHolder {
            private TextView tv_note;
            private TextView tv_sversion;
            private Button btn_update;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row must be inflated; otherwise the holder stored in
            // its tag is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(
                                R.layout.activity_device_firmware_adapter,
                                null);
                holder = new ViewHolder();
                holder.tv_sversion = (TextView) convertView
                        .findViewById(R.id.tv_sversion);
                holder.tv_note = (TextView) convertView
                        .findViewById(R.id.tv_note);
                holder.btn_update = (Button) convertView
                        .findViewById(R.id.btn_update_fw);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row text is rebound on every call because a recycled view may still show another
            // position's data.
            holder.tv_note.setText(versionList.get(position).desc);
            holder.tv_sversion.setText("" + versionList.get(position).sversion);
            Log.i("tag",
                    "versionList:"
                            + versionList.get(position).sversion);
            // The listener is also replaced on every bind; position is final so each click uses
            // the row it was bound for.
            btn_current_update = holder.btn_update;
            holder.btn_update.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                new AlertDialog.Builder(
                                                        DeviceFirmwareUpdateActivity.this)
                                                        .setTitle(
                                                                getResources().getString(
                                                                        R.string.Notice))
                                                        .setMessage(
                                                                getResources().getString(R.string.oad_caution_content))
                                                        .setNegativeButton(
                                                                getResources()
                                                                        .getString(
                                                                                R.string.Cancel),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                })
                                                        .setPositiveButton(
                                                                getResources()
                                                                        .getString(R.string.OK),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        // The timing starts here, so the reported duration
                                                                        // includes the download.
                                                                        startDate = new Date(
                                                                                System.currentTimeMillis());

                                                                        // 进度条；
                                                                        device_update_progress
                                                                                .updateBattery(5);

                                                                        // Only url is downloaded; url_2 is parsed but not
                                                                        // read here.
                                                                        String newreleaseURL = versionList
                                                                                .get(position).url;
                                                                        String sdcard = Environment
                                                                                .getExternalStorageDirectory()
                                                                                .getAbsolutePath();

                                                                        // The file name is the text after the last slash, so
                                                                        // a URL ending in /dir/fw.bin is saved as fw.bin on
                                                                        // external storage.
                                                                        String filename = newreleaseURL
                                                                                .substring(newreleaseURL
                                                                                        .lastIndexOf("/") + 1);
                                                                        newFilename = sdcard + "/" + filename;
                                                                        File file = new File(
                                                                                newFilename);
                                                                        // Removes any earlier copy at that path before the
                                                                        // new download.
                                                                        if (file.exists()) {
                                                                            file.delete();
                                                                        }

                                                                        // Network and file work run on a separate thread;
                                                                        // results go back to the UI thread through
                                                                        // runOnUiThread.
                                                                        new Thread(() -> {
                                                                            try {
                                                                                URL url = new URL(
                                                                                        newreleaseURL);

                                                                                // 放宽下载线程的策略，违规仅记录日志
                                                                                StrictMode
                                                                                        .setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                                                                                                .detectDiskReads()
                                                                                                .detectDiskWrites()
                                                                                                .detectNetwork()
                                                                                                .penaltyLog()
                                                                                                .build());

                                                                                // The content length is only printed; the copy loop
                                                                                // below reads until end of stream regardless of it.
                                                                                URLConnection con = url
                                                                                        .openConnection();
                                                                                int contentLength = con
                                                                                        .getContentLength(); // 长度
                                                                                System.out
                                                                                        .println("长度 :"
                                                                                                + contentLength);
                                                                                InputStream is = con
                                                                                        .getInputStream();
                                                                                // Copies in 1 KB chunks until read returns -1.
                                                                                byte[] bs = new byte[1024];
                                                                                int len;
                                                                                OutputStream os = new FileOutputStream(
                                                                                        newFilename);
                                                                                while ((len = is.read(bs)) != -1) {
                                                                                    os.write(bs, 0,
                                                                                            len);
                                                                                }
                                                                                os.close();
                                                                                is.close();

                                                                                // On success restartOAD runs on the UI thread
                                                                                // because it writes to views and starts the device
                                                                                // handshake.
                                                                                runOnUiThread(() -> restartOAD());
                                                                            } catch (Exception err) {
                                                                                // On failure the progress bar drops to 0 and the
                                                                                // error text is shown in both the status line and a
                                                                                // tip; OAD_State is left unchanged.
                                                                                runOnUiThread(() -> {
                                                                                    TextView textView = (TextView) DeviceFirmwareUpdateActivity.this
                                                                                            .findViewById(R.id.tv_debug);
                                                                                    textView.setText("Download error:"
                                                                                            + err.getMessage());
                                                                                    device_update_progress
                                                                                            .updateBattery(0);
                                                                                    Util.showTips(
                                                                                            DeviceFirmwareUpdateActivity.this,
                                                                                            "Download Error:\r\n"
                                                                                                    + err.getMessage());
                                                                                });
                                                                            }
                                                                        }).start();
                                                                    }

                                                                })
                                                        .show();
                                            }
                                        });
            return convertView;
        }

    };

    /**
     * Main-thread handler for the list callback: message 1 refreshes the adapter after versionList
     * changes.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                updateAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Runs on the main thread once a second for startTimer; it acts only while pages are being
     * sent.
     */
    Handler handlerstartTimer = new Handler() {
        public void handleMessage(Message msg) {
            Log.d("VendorSDK",String.valueOf(Trytimers));
            // Clamps the counter so it stays at 100 or below.
            if (Trytimers > 100) {
                Trytimers = 100;
            }
            // In other states ticks do nothing, so waiting for the handshake or the end reply
            // never triggers a restart.
            if (OAD_State.equals("OADBatch_FRIST")){
                TextView textView = (TextView) DeviceFirmwareUpdateActivity.this
                        .findViewById(R.id.tv_debug);
                    textView.setText(OAD_State + ":"
                            + OADBatchIndex + "/"
                            + oadBytesPage + " Trytimers:"
                            + String.valueOf(Trytimers) + " Handler Timer");
                // With the limit of 4, ticks five and later show "Timer Out"; the receiver also
                // stops resending at that point.
                if (Trytimers > OADBatch_TryTimes) {
                    // 【告警】
                    textView = (TextView) DeviceFirmwareUpdateActivity.this
                            .findViewById(R.id.tv_debug);
                    textView.setText(OAD_State + ":"
                            + OADBatchIndex + "/"
                            + oadBytesPage + " Trytimers:"
                            + String.valueOf(Trytimers) + " Timer Out");
                    // After about 20 ticks without an 06 resetting the counter, the whole transfer
                    // restarts from the start command.
                    if (Trytimers >= 20) {
                        restartOAD();
                    }

                }
                // Each tick adds one, so a page acknowledged after a couple of seconds still
                // leaves room for resends on 'C'.
                Trytimers++;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Builds frame OADBatchIndex+1 from page OADBatchIndex: the whole image is converted to hex,
     * cut into 256-character pieces and the chosen piece turned back into bytes. For example index
     * 2 covers bytes 256 to 383 and is sent with frame number 3.
     */
    void sendOADBatch(int OADBatchIndex) {
        // 按页为单位，每页256个十六进制字符（128字节）
        byte[] totalByte = OADDataManager.getBatchFrame(
                DigitalTrans.hex2byte(Util.getStrList(
                        DigitalTrans.bytes2HexString(oadBytes), 256)
                        .get(OADBatchIndex)),
                (byte) (OADBatchIndex + 1));
        // The frame is converted to hex again so it can be written in pieces through writeHex.
        String temp_totalhex = DigitalTrans.bytes2HexString(totalByte);
        Log.d("RaltaNex", "数据 页数:" + OADBatchIndex + "/" + oadBytesPage
                + "\r\n" + "String_bytes" + temp_totalhex);
        // Pieces of 40 hex characters are written in order with a 20 ms Util.delay between them.
        List<String> LISTttemp_totalhex = Util
                .getStrList(temp_totalhex, 40);
        for (int j = 0; j < LISTttemp_totalhex.size(); j++) {
            /* BLE单包最多20字节，所以按40个十六进制字符分段 */
            String sub_data = LISTttemp_totalhex.get(j);
            DevicePanelActivity.getDevicePanelActivity().writeHex(
                    sub_data);
            Log.d("RaltaNex", j + " sub sub data : "
                    + sub_data);
            Util.delay(20);
        }
    }

    /**
     * Handles a complete AA…AC packet extracted by the receiver. An exact match of the start reply
     * sends the serial-bearing command and loads the image; a packet containing A502 shows an
     * error dialog.
     */
    void RXD(String data) {
        // matches() needs the whole packet to equal this text, so extra characters around it skip
        // this branch.
        if (Pattern.compile("AA0301A50158AC").matcher(data)
                .matches()) {
            OAD_State = "OADStart";
            // The serial number is appended as hex between fixed bytes and wrapped by
            // BluetoothDataPacket.Pack before splitting.
            String action = "03 A6 30 0C "
                    + DigitalTrans.string2HexString(SN) + " 01";
            action = BluetoothDataPacket.Pack(action);
            TextView textView = (TextView) this
                    .findViewById(R.id.tv_debug);
            textView.setText(action);
            Log.d("RaltaNex", "发送进入更新");
            List<String> LISTTemp = Util
                    .getStrList(action, 40);
            for (int i = 0; i < LISTTemp.size(); i++) {
                /* BLE单包最多20字节，所以按40个十六进制字符分段 */
                String sub_action1 = LISTTemp.get(i);
                DevicePanelActivity
                        .getDevicePanelActivity()
                        .writeHex(sub_action1);
                Log.d("RaltaNex", "sub_action1 : "
                        + sub_action1);
                Util.delay(20);
            }
            // The image is loaded only after the command is written, and oadBytesPage is derived
            // from it for the page loop and the progress bar.
            oadBytes = loadFile(newFilename);
            // Integer division gives the last page index; for a 256-byte image (256 - 1) / 128 =
            // 1, so pages 0 and 1 are sent.
            oadBytesPage = (oadBytes.length - 1) / 128;
        } else if (Pattern.compile(".*A502.*")
                .matcher(data).matches()) {
            // 错误返回：不能接受任何指令 直接返回
            // 【告警】
            new AlertDialog.Builder(
                    DeviceFirmwareUpdateActivity.this)
                    .setTitle(
                            getResources().getString(
                                    R.string.Notice))
                    .setMessage(
                            getResources().getString(
                                    R.string.The_device_cannot_execute_this_action))
                    .setPositiveButton(
                            getResources()
                                    .getString(
                                            R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // OK closes only this screen, leaving the process running.
                                    DeviceFirmwareUpdateActivity.this
                                            .finish();
                                }
                            }).show();
        }
    }

    /**
     * Starts or restarts the handshake with the "03 A5 01" command; it is called after a download
     * and by the timer after repeated timeouts.
     */
    void restartOAD() {
        TextView textView = (TextView) this
                .findViewById(R.id.tv_debug);
        textView.setText("Download success");
        // Setting OADStart stops the timer from counting, and the receiver then waits for the
        // start reply or a 06 43.
        OAD_State = "OADStart";

        device_update_progress.updateBattery(5);

        // The same command is resent by the receiver two seconds after an FE reply.
        String action = "03 A5 01";
        DevicePanelActivity
                .getDevicePanelActivity()
                .writeHex(BluetoothDataPacket.Pack(action));
        textView = (TextView) this
                .findViewById(R.id.tv_debug);
        textView.setText("retry => " + action);

        // Zeroing the counter and the buffer lets the new attempt start without leftovers from the
        // one that stalled.
        Trytimers = 0; // 清除计时；
        stringReceiveBuffer = "";
    }

    /**
     * Reads the whole file into an array sized by available(); errors are printed rather than
     * thrown, so a file that cannot be opened yields null.
     */
    public static byte[] loadFile(String fileName) {
        File file = new File(fileName);
        FileInputStream in;
        byte[] data = null;

        try {
            in = new FileInputStream(file);
            // available() on a local file stream is taken as the full length, and the array is
            // filled with a single read call.
            data = new byte[in.available()];

            in.read(data);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    // 蓝牙广播接收器；
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Receives Bluetooth broadcasts registered in onResume; it handles disconnects and data,
        // and ignores the other actions in the filter.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                // 失去连接，提示后返回主页面；
                if (!OAD_State.equals("SUCCESS")
                        && !OAD_State.equals("NULL")) {
                    // The warning appears only mid-update; while idle or after SUCCESS a
                    // disconnect is ignored. OK goes back to MainActivity and ends the process.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            DeviceFirmwareUpdateActivity.this);
                    builder.setTitle(getResources().getString(
                            R.string.Notice));
                    builder.setMessage(getResources().getString(
                            R.string.Disconnected));
                    builder.setPositiveButton(
                            getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // 返回MainActivity
                                    FinishCurrentAndPanelActivity();
                                }
                            });
                    builder.show();
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                // Notification data arrives as hex text in this extra and is added to
                // stringReceiveBuffer.
                String data = intent
                        .getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                Log.d(TAG, data + "发现一个数据包：");
                // Only App.OLD_DEVICE takes part in the update protocol here.
                if (App.device_type == App.OLD_DEVICE) {
                    // Appends to the buffer when it holds data, otherwise starts it with this
                    // packet, so a reply split over several notifications can be matched as one.
                    if ((stringReceiveBuffer != "")
                            && (stringReceiveBuffer != null)) {
                        stringReceiveBuffer = stringReceiveBuffer
                                + data;
                    } else {
                        stringReceiveBuffer = data;
                    }
                    // With a greedy prefix the group starts at the last AA that is followed by an
                    // AC: "11AA01AA02AC33" yields "AA02AC".
                    Pattern pt = Pattern.compile(".*(AA.*AC).*",
                            Pattern.CASE_INSENSITIVE);
                    Matcher mc = pt
                            .matcher(stringReceiveBuffer);
                    if (mc.matches()) {
                        // 数据满足条件， 开始转移;

                        stringReceiveBuffer = "";
                        // The buffer is emptied before RXD so the same packet is not matched
                        // twice.
                        String extractdata = mc.group(1);
                        Log.d(TAG, extractdata + "发现一个有效数据包：");
                        RXD(extractdata);
                        TextView textView = (TextView) DeviceFirmwareUpdateActivity.this
                                .findViewById(R.id.tv_debug);
                        textView.setText(OAD_State+ "");

                    } else {
                        // Waits for the device after the start command: 06 43 anywhere in the
                        // buffer moves on, a lone 43 asks for the first frame, and a lone FE
                        // schedules a resend of the start command.
                        if (OAD_State.equals("OADStart")) {
                            TextView textView = (TextView) DeviceFirmwareUpdateActivity.this
                                    .findViewById(R.id.tv_debug);
                            textView.setText(OAD_State+ "/" + stringReceiveBuffer);
                            // Case-insensitive search anywhere in the accumulated buffer, so 06
                            // and 43 may come in separate notifications.
                            Pattern pt1 = Pattern
                                    .compile(".*0643.*",
                                            Pattern.CASE_INSENSITIVE);
                            Matcher mc1 = pt1
                                    .matcher(stringReceiveBuffer);
                            if (mc1.matches()) {
                                // 收到 06 43，进入数据包发送阶段
                                OAD_State = "OADStart_END";
                                stringReceiveBuffer = "";
                            } else if (data.equalsIgnoreCase("43")) {
                                // 收到字符'C'（0x43），发送第一帧数据包
                                device_update_progress
                                        .updateBattery(30);
                                Log.d(TAG,
                                        "第一步先由接收方，发送一个字符'C'  送第一帧数据包，内容如下：SOH 00 FF Foo.c NUL[123] CRC CRC");
                                // The first frame is 133 bytes carrying a file name and the image
                                // length as decimal text; oadBytes must have been loaded by RXD
                                // before a 43 arrives.
                                String firstFrameHex = DigitalTrans
                                        .bytes2HexString(OADDataManager
                                                .getFirstFrame(
                                                        "MaBoardAES_x.bin",
                                                        oadBytes.length
                                                                + "",
                                                        133));

                                Log.d(TAG,
                                        "发送开始     第一帧数据包"
                                                + firstFrameHex);
                                // Split and written like the pages, but here the 20 ms delay comes
                                // before each write.
                                List<String> firstFrameList = Util
                                        .getStrList(firstFrameHex, 40);
                                for (int j = 0; j < firstFrameList
                                        .size(); j++) {
                                    /* BLE单包最多20字节，所以按40个十六进制字符分段 */
                                    String sub_data = firstFrameList
                                            .get(j);
                                    Util.delay(20);
                                    DevicePanelActivity
                                            .getDevicePanelActivity()
                                            .writeHex(sub_data);
                                    Log.d(TAG, j + " sub data : "
                                            + sub_data);
                                }
                                Log.d(TAG,
                                        "发送完成     第一帧数据包");
                            } else if (data.equalsIgnoreCase("FE")) {
                                    TextView textView1 = (TextView) DeviceFirmwareUpdateActivity.this
                                            .findViewById(R.id.tv_debug);
                                    textView1.setText(OAD_State+ "/ Error: Find return 0xFE");

                                    // The Handler posts the resend to the main thread after 2000
                                    // ms; the state stays OADStart so the reply goes through this
                                    // branch again.
                                    Handler hd= new Handler();
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            DevicePanelActivity
                                                    .getDevicePanelActivity()
                                                    .writeHex(
                                                            BluetoothDataPacket.Pack("03 A5 01"));
                                        }
                                    };
                                    hd.postDelayed(r, 2000);
                                }
                        } else if (OAD_State
                                .equals("OADStart_END")) {
                            // 开始发送第一包数据
                            device_update_progress
                                    .updateBattery(50);
                            // Any packet after 06 43 starts the page phase, sending page 0 at once
                            // with Trytimers raised by one.
                            stringReceiveBuffer = "";
                            Log.d(TAG, "准备发送数据包  第一包");
                            OAD_State = "OADBatch_FRIST";
                            OADBatchIndex = 0;
                            stringReceiveBuffer = "";
                            TextView textView1 = (TextView) DeviceFirmwareUpdateActivity.this
                                    .findViewById(R.id.tv_debug);
                            textView1.setText(OAD_State+ "");
                            Trytimers++;
                            sendOADBatch(OADBatchIndex);
                            Util.delay(20);
                        } else if ((data
                                .equalsIgnoreCase("06") || data
                                .equalsIgnoreCase("43"))
                                && OAD_State
                                        .equals("OADBatch_FRIST")) {
                            // 对Batch发送后续盲发指令；
                            if (data.equalsIgnoreCase("06")) {
                                // An 06 acknowledges the last page, so the index advances and the
                                // counter resets; a 43 keeps the index, so the same page is sent
                                // again.
                                OADBatchIndex++;
                                Trytimers = 0; // 清除计时；
                            } // 收到 06 表示上一包已接收，接着发送下一包

                            // With oadBytesPage 7, indexes 0 to 7 are sent and the 06 after page 7
                            // moves to OADBatch_FINISH. The progress bar shows index * 50 /
                            // oadBytesPage + 50, for example 4 * 50 / 8 + 50 = 75 with 8 as the
                            // last index.
                            if (OADBatchIndex <= oadBytesPage) {
                                // 继续传送OAD_BATCH;
                                stringReceiveBuffer = "";
                                TextView textView1 = (TextView) DeviceFirmwareUpdateActivity.this
                                        .findViewById(R.id.tv_debug);
                                textView1.setText(OAD_State+ ":"
                                        + OADBatchIndex + "/"
                                        + oadBytesPage + " Trytimers:"
                                        + String.valueOf(Trytimers));

                                // Once the counter passes 4 no further resends happen here; the
                                // timer keeps counting and restarts the handshake at 20.
                                if (Trytimers <= OADBatch_TryTimes) {
                                    Trytimers++;
                                    sendOADBatch(OADBatchIndex);
                                }
                                // 进度条；
                                device_update_progress
                                        .updateBattery(OADBatchIndex
                                                * 50
                                                / oadBytesPage + 50);
                            } else {
                                // 执行完毕数据包的发送，可以准备结束；
                                OAD_State = "OADBatch_FINISH";
                                TextView textView1 = (TextView) DeviceFirmwareUpdateActivity.this
                                        .findViewById(R.id.tv_debug);
                                textView1.setText(OAD_State + "");
                            }
                        } else if (OAD_State
                                .equals("OADBatch_FINISH")) {
                            // Each packet in this state writes 04, including the one that holds 06
                            // 43 and moves on to OADEnd.
                            Pattern pt1 = Pattern
                                    .compile(".*0643.*",
                                            Pattern.CASE_INSENSITIVE);
                            Matcher mc1 = pt1
                                    .matcher(stringReceiveBuffer);
                            if (mc1.matches()) {
                                // 执行结束Str[04]的高辨识度发送，开始进行结束语句维护
                                OAD_State = "OADEnd";
                                stringReceiveBuffer = "";
                                TextView textView1 = (TextView) DeviceFirmwareUpdateActivity.this
                                        .findViewById(R.id.tv_debug);
                                textView1.setText(OAD_State+ ":" + OADBatchIndex
                                        + "/" + oadBytesPage + " Trytimers:"
                                        + String.valueOf(Trytimers));
                            }
                            // 执行结束Str[04]的命令行发送
                            DevicePanelActivity
                                    .getDevicePanelActivity()
                                    .writeHex("04");
                            // Waits 100 ms after writing 04 before the receiver returns.
                            Util.delay(100);
                        } else if (OAD_State.equals("OADEnd")) {
                            // Any '0' character in the buffer counts as the end reply.
                            Pattern pt1 = Pattern.compile(".*0.*",
                                    Pattern.CASE_INSENSITIVE);
                            Matcher mc1 = pt1
                                    .matcher(stringReceiveBuffer);
                            if (mc1.matches()) {
                                // 结束所有步骤，跳转完成！
                                OAD_State = "SUCCESS";
                                // 记录结束时间
                                endDate = new Date(
                                        System.currentTimeMillis());

                                // Elapsed milliseconds since the confirm tap; 95400 ms is shown as
                                // 95 s after the integer division by 1000.
                                long diff = endDate.getTime()
                                        - startDate.getTime();
                                stringReceiveBuffer = "";
                                TextView textView1 = (TextView) DeviceFirmwareUpdateActivity.this
                                        .findViewById(R.id.tv_debug);
                                textView1.setText(OAD_State+ "");
                                new AlertDialog.Builder(
                                        DeviceFirmwareUpdateActivity.this)
                                        .setTitle(
                                                getResources()
                                                        .getString(
                                                                R.string.Notice))
                                        .setMessage(
                                                getResources()
                                                        .getString(
                                                                R.string.device_oad_success)
                                                        + "\n\r"
                                                        + (int) (diff / 1000)
                                                        + "s")
                                        .setPositiveButton(
                                                getResources()
                                                        .getString(
                                                                R.string.OK),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // 返回MainActivity
                                                        FinishCurrentAndPanelActivity();
                                                    }
                                                }).show();
                            }
                            // The 133-byte last frame from OADDataManager.lastFrame is written on
                            // each packet in OADEnd, also after SUCCESS has been set just above.
                            byte[] lastFrameBytes = new byte[133];
                            OADDataManager
                                    .lastFrame(lastFrameBytes, 133);
                            String lastFrameHex = DigitalTrans
                                    .bytes2HexString(lastFrameBytes);
                            Log.d(TAG,
                                    "发送开始     最后一帧数据包 : " + lastFrameHex);
                            List<String> lastFrameList = Util
                                    .getStrList(lastFrameHex, 40);
                            for (int j = 0; j < lastFrameList
                                    .size(); j++) {
                            /* BLE单包最多20字节，所以按40个十六进制字符分段 */
                                String sub_data = lastFrameList
                                        .get(j);
                                DevicePanelActivity
                                        .getDevicePanelActivity()
                                        .writeHex(sub_data);
                                Log.d(TAG, j + " sub sub data : "
                                        + sub_data);
                                Util.delay(20);
                            }
                        } else {
                            // Packets that fit no state, such as a non-06 reply during page
                            // sending, are logged and left in the buffer.
                            Log.d(TAG, "发现无效数据包 缓存，抛弃！"
                                    + stringReceiveBuffer);
                        }
                    }
                } else {
                    if (App.device_type == App.IOT_DEVICE) {

                    }
                }
            }
        }
    };

    /**
     * Leaves at once when idle or finished; during an update a caution dialog offers a forced quit
     * or to continue.
     */
    void quit() {
        if (OAD_State.equalsIgnoreCase("NULL") ||
            OAD_State.equalsIgnoreCase("SUCCESS")){
            // super.onBackPressed skips the override below, so quit is not entered again on this
            // path.
            super.onBackPressed();
            finish();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle(getResources().getString(
                    R.string.Notice));
            builder.setMessage(getResources()
                    .getString(
                            R.string.oad_caution_content));
            builder.setNegativeButton(
                    getResources().getString(
                            R.string.Forced_Quit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // Resetting to "NULL" first makes the onBackPressed call, which
                            // re-enters quit, take the immediate exit path.
                            OAD_State = "NULL";
                            DeviceFirmwareUpdateActivity.this.onBackPressed();
                        }
                    });
            builder.setPositiveButton(
                    getResources().getString(
                            R.string.Continue),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Back is routed through quit so an update in progress is not left by accident.
     */
    @Override
    public void onBackPressed() {
        quit();
    }

    /**
     * Ticks begin after 1000 ms and repeat every 1000 ms on the Timer thread; each tick only posts
     * a message so the work runs on the main thread.
     */
    private void startTimer(){
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // An empty message is enough since handlerstartTimer does not look at what.
                Message message = new Message();
                handlerstartTimer .sendMessage(message);
            }
        };
        //delay 1000ms
        timer.schedule(task, 1000, 1000);

    }

    /**
     * Opens MainActivity, asks DevicePanelActivity to run SystemExit, finishes this screen and
     * ends the process with System.exit(0).
     */
    void FinishCurrentAndPanelActivity() {
        Intent intent = new Intent(DeviceFirmwareUpdateActivity.this,
                MainActivity.class);
        startActivity(intent);
        DevicePanelActivity.getDevicePanelActivity()
                .SystemExit();
        finish();
        System.exit(0);
    }

    /**
     * Registers the receiver for the filter below and replaces any running timer with a fresh one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mGattUpdateReceiver,
                makeGattUpdateIntentFilter());
        if(timer != null){
            timer.cancel();
        }
        startTimer();
    }

    /**
     * Unregistering here pairs with the registration in onResume, and the timer stops so no ticks
     * arrive while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
        if(timer != null){
            timer.cancel();
        }
    }

    /**
     * Cancels and drops the timer when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();//关闭定时器
        timer = null;
    }

    /**
     * Lists the four GATT actions; the receiver acts on the disconnected and data-available
     * actions.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

}
