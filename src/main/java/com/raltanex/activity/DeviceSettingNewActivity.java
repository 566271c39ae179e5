/*
 * Settings screen for a scooter whose parameters live in the shared
 * DevicePanelNewActivity.iotProtocol.scooterPara object. The NFC checkbox (after a confirm
 * dialog), the speed-limit bar and the speed unit stored in preferences are written into
 * scooterPara. UpdateRidemodeBean is then called and 8 bytes of ridecmdbyte are copied into the
 * ride-mode command sent over IoTBluetooth. A one-second timer on the UI thread rechecks the unit
 * and resends the ride-mode command while TimerState is "Run". Encrypted replies arrive as
 * broadcasts and are decrypted; for command byte 0x35 they are copied back into scooterPara.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.raltanex.app.AppCMD;
import com.raltanex.bluetooth.IoTBluetooth;
import com.raltanex.util.AesEntryDetry;
import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceSettingNewActivity extends Activity {
    private static final String TAG = "RaltaNex";
    private SharedPreferencesClass sp=new SharedPreferencesClass(this);
    private CheckBox checkBox_nfc;
    private SeekBar seekBar_speed_limit;
    private Timer timer;
    /**
     * Set to "Stop" while the speed bar is held and back to "Run" on release; the timer sends only
     * while it is "Run".
     */
    String TimerState = "Run" ;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The payload here is a raw encrypted byte array, not hex text.
            if ("ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] byte_data=intent.getByteArrayExtra("EXTRA_DATA");
                dataUnsolveProcess(byte_data);
            }
        }
    };


    /**
     * Null or empty input returns at once. A decryption failure is logged and leaves real_data
     * null, which the next check also returns on, so such a packet is dropped.
     */
    public void dataUnsolveProcess(byte [] byte_data) {
        byte[] datas =byte_data;
        if(datas == null||datas.length==0){
            return;
        }
        byte[] real_data = null;
        try {
            real_data=AesEntryDetry.decrypt(datas);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.i("onCharacteristicChanged decrypt failure");
        }
        if(real_data == null || real_data.length < 3)
        {
            return;
        }
        // Index 2 holds the command byte, and only 0x35 is handled. That case needs at least 12
        // bytes, because bytes 4 to 11 (eight bytes) are copied out; a 12-byte packet supplies
        // exactly indices 4 to 11.
        switch(real_data[2]){
            case 0x35:
                if(real_data.length < 12)
                {
                    break;
                }
                byte [] buffer= new byte[8];
                System.arraycopy(real_data,4,buffer,0,8);
                DevicePanelNewActivity.iotProtocol.scooterPara.update_para(buffer);
                break;
        }

    }

    /**
     * Compares the stored unit with scooterPara.miles_enable and sends only when they differ.
     * Because of that, calling it every second from the timer sends nothing until the unit is
     * changed, for example on the UserMainSettingKm screen. "Meiles" sets miles, and any other
     * stored string clears it.
     */
    void check_unit()
    {
        String units = new SharedPreferencesClass(this).read_data("SpeedUnit") ;
        if(units.equalsIgnoreCase("Meiles"))
        {
            if(DevicePanelNewActivity.iotProtocol.scooterPara.miles_enable!=true)
            {
                DevicePanelNewActivity.iotProtocol.scooterPara.miles_enable = true ;
                DevicePanelNewActivity.iotProtocol.scooterPara.UpdateRidemodeBean();
                // Index 3 is set to 8 and ridecmdbyte fills indices 4 to 11, the same layout as
                // the NFC and speed-limit paths; the timer sets index 3 to 0 instead.
                byte [] ridemode =  AppCMD.rideModeCMDBean.getCmd();
                ridemode[3] = 8;
                System.arraycopy(DevicePanelNewActivity.iotProtocol.scooterPara.ridecmdbyte, 0, ridemode, 4,8);
                IoTBluetooth.sendCMDToDevice(ridemode, "");
            }
        }
        else
        {
            if(DevicePanelNewActivity.iotProtocol.scooterPara.miles_enable==true)
            {
                DevicePanelNewActivity.iotProtocol.scooterPara.miles_enable = false ;
                DevicePanelNewActivity.iotProtocol.scooterPara.UpdateRidemodeBean();
                byte [] ridemode =  AppCMD.rideModeCMDBean.getCmd();
                ridemode[3] = 8;
                System.arraycopy(DevicePanelNewActivity.iotProtocol.scooterPara.ridecmdbyte, 0, ridemode, 4,8);
                IoTBluetooth.sendCMDToDevice(ridemode, "");
            }

        }
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_setting_new);
        String str_key=getResources().getString(R.string.strKey);
        // Only the "zinc" build loads the custom font and the English title.
        if(str_key.equals("zinc")) {
            Typeface tf = Typeface.createFromAsset(getAssets(), "font/zinc.ttf");
            TextView tv= (TextView) findViewById(R.id.setting_title);
            tv.setTypeface(tf);
            tv.setText("SETTINGS");
        }
        sp=new SharedPreferencesClass(DeviceSettingNewActivity.this);
        this.findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DeviceSettingNewActivity.this.finish();
            }
        });
        //check nfc show
        if(DevicePanelNewActivity.iotProtocol.scooterPara.nfc_enable==0){
            this.findViewById(R.id.relative_nfc).setVisibility(View.GONE);
            this.findViewById(R.id.nfc_caution).setVisibility(View.GONE);
        }
        else
        {
            this.findViewById(R.id.relative_nfc).setVisibility(View.VISIBLE);
            this.findViewById(R.id.nfc_caution).setVisibility(View.VISIBLE);
        }

        check_unit();
        this.findViewById(R.id.view_unit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceSettingNewActivity.this,UserMainSettingKm.class);
                startActivity(intent);
            }
        });
        // onResume cancels this timer and starts another, so only one runs after the screen
        // appears.
        startTimer();
        checkBox_nfc = (CheckBox)this.findViewById(R.id.checkBox_NFC);
        if(DevicePanelNewActivity.iotProtocol.scooterPara.nfc_enable==2)
        {
            checkBox_nfc.setChecked(true);
        }
        else
        {
            checkBox_nfc.setChecked(false);
        }
        checkBox_nfc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // the box set back to the scooter's setting after a cancel: nothing to ask
                if (isChecked == (DevicePanelNewActivity.iotProtocol.scooterPara.nfc_enable == 2)) return;
                AlertDialog.Builder nfcDialog = new AlertDialog.Builder(DeviceSettingNewActivity.this,R.style.dialog);
                nfcDialog.setTitle(R.string.Notice);
                nfcDialog.setMessage(R.string.nfc_caution);
                nfcDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(isChecked)
                        {
                            // scooterPara changes only on confirm, so while the dialog is open the
                            // early-return test still compares against the old state.
                            DevicePanelNewActivity.iotProtocol.scooterPara.nfc_enable=2;
                        }
                        else
                        {
                            DevicePanelNewActivity.iotProtocol.scooterPara.nfc_enable=1;
                        }
                        DevicePanelNewActivity.iotProtocol.scooterPara.UpdateRidemodeBean();
                        byte [] ridemode =  AppCMD.rideModeCMDBean.getCmd();
                        ridemode[3] = 8;
                        System.arraycopy(DevicePanelNewActivity.iotProtocol.scooterPara.ridecmdbyte, 0, ridemode, 4,8);
                        IoTBluetooth.sendCMDToDevice(ridemode, "");
                        dialog.dismiss();
                    }
                });
                nfcDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setChecked fires the listener again, but the box now matches nfc_enable,
                        // so the early return stops a second dialog.
                        checkBox_nfc.setChecked(!isChecked);
                        dialog.dismiss();
                    }
                });
                // The back key or a tap outside cancels the dialog without pressing either button,
                // so the box is reverted here as well.
                nfcDialog.setOnCancelListener(dialog -> checkBox_nfc.setChecked(!isChecked));
                nfcDialog.show();
            }
        });
        // 查找组件
        seekBar_speed_limit = (SeekBar)this.findViewById(R.id.seekbar_speed_limit);
        // The bar maximum depends on the build key: 25 for sem2 (whose speed-limit row is hidden),
        // 22 for efox, and 50 otherwise.
        if(getResources().getString(R.string.strKey).equals("sem2")) {
            seekBar_speed_limit.setMax(25);
            findViewById(R.id.view_speedlimit).setVisibility(View.GONE);
        }
        else if(getResources().getString(R.string.strKey).equals("efox")) {
            seekBar_speed_limit.setMax(22);
            findViewById(R.id.view_speedlimit).setVisibility(View.VISIBLE);
        }
        else {
            seekBar_speed_limit.setMax(50);
            findViewById(R.id.view_speedlimit).setVisibility(View.VISIBLE);
        }
        // Set before the listener is attached, so the label below is filled directly and shows the
        // stored speedlimit without the 10 to 50 clamp.
        seekBar_speed_limit.setProgress(DevicePanelNewActivity.iotProtocol.scooterPara.speedlimit);

        TextView tv = (TextView)findViewById(R.id.tv_speed_limit);
        tv.setText(DevicePanelNewActivity.iotProtocol.scooterPara.speedlimit+"km/h");

        seekBar_speed_limit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int Last_Progress;
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TimerState = "Run" ;

                /*
                 * 发布参数设置指令
                 */
                DevicePanelNewActivity.iotProtocol.scooterPara.speedlimit=Last_Progress;
                DevicePanelNewActivity.iotProtocol.scooterPara.UpdateRidemodeBean();
                byte [] ridemode =  AppCMD.rideModeCMDBean.getCmd();
                ridemode[3] = 8;
                System.arraycopy(DevicePanelNewActivity.iotProtocol.scooterPara.ridecmdbyte, 0, ridemode, 4,8);
                IoTBluetooth.sendCMDToDevice(ridemode, "");

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                TimerState = "Stop" ;
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                /*
                 * 接过滚动条滚动的数据
                 */
                Last_Progress = progress ;
                // Clamps the label and the value sent: progress 5 shows and sends 10 km/h, while
                // the bar itself stays at 5.
                if(progress>50)
                {
                    Last_Progress = 50 ;
                }
                else if(progress<10)
                {
                    Last_Progress = 10 ;
                }
                TextView tv = (TextView)findViewById(R.id.tv_speed_limit);
                tv.setText(Last_Progress+"km/h");
            }
        });


    }

    private void startTimer(){
        /**
         * 创建定时器对象
         */
        timer = new Timer();

        /**
         * 创建定时任务
         * 参数：1 task 任务
         *      2 when 多久以后开始启动
         *      3 每间隔多久启动一次
         */
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // on the main thread, which also writes the shared command
                runOnUiThread(() -> {
                    // Ticks first come 300 ms after scheduling and then every 1000 ms. Each tick
                    // lets check_unit send any unit change, then resends the ride-mode bean after
                    // setting index 3 of its command array to 0.
                    if (TimerState == "Run") {
                        check_unit();
                        byte [] cmd = AppCMD.rideModeCMDBean.getCmd();
                        cmd[3] = 0;
                        IoTBluetooth.sendCMDToDevice(AppCMD.rideModeCMDBean);
                    }
                });
            }
        }, 300, 1000) ;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if(timer != null) {
            timer.cancel();
        }
        startTimer();

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
        if(timer != null) {
            timer.cancel();
        }
    }

    /**
     * Every close, whether through the back view or the system back key, returns RESULT_OK with
     * flag 1 to the caller.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("flag", 1);
        setResult(RESULT_OK, intent);
        super.finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /* 设定蓝牙通信过程中Action消息类型过滤器*/
    private static IntentFilter makeGattUpdateIntentFilter() {
        // The receiver acts only on ACTION_DATA_AVAILABLE; the other three actions are delivered
        // and ignored.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED"); //和Gatt服务器建立连接消息
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");//和Gatt服务器断开连接消息
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");// Android和Gatt服务器发现新Services的消息
        intentFilter.addAction("ACTION_DATA_AVAILABLE");// Android从Gatt服务器收到数据消息
        return intentFilter;
    }

}
