/*
 * Shows and adjusts one signed balance-point value on a Bluetooth device using hex-text frames. A
 * one-second timer sends the same fixed frame through DevicePanelActivity while TimerState is
 * "Run". Replies arrive as broadcasts and are joined in a string buffer until a whole frame from
 * the first AA is present. RXD then updates the label and the seek bar. Dragging the bar pauses
 * that sending, and releasing it sends a set command carrying the new value. The receiver and the
 * timer are active only between onResume and onPause.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.greendrivenew.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceSettingHubActivity extends Activity {
	private static final String TAG = "RaltaNex";
	
	private SeekBar seekBar_Balance_point;
	private Timer timer;
	
    String TimerState = "Run" ;
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Holds hex text across broadcasts until a whole frame has arrived; it is reset only when
        // a complete frame is taken, so a partial frame waits here for the next fragment.
        private String stringReceiveBuffer; //字符串接收缓存区
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            	//解析报文
        		String stringReceive = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"); 
                
            	//打印log
            	Log.d(TAG, stringReceive + "发现一个数据包：");
                
            	//缓冲区
                if( stringReceiveBuffer != "" && stringReceiveBuffer != null) {
                	stringReceiveBuffer = stringReceiveBuffer + stringReceive;
                } else {
                	stringReceiveBuffer = stringReceive;
                }
            	
        		Pattern p;
        		p = Pattern.compile(".*?(AA(\\w{2})\\w*)",Pattern.CASE_INSENSITIVE); // 从第一个 AA 起，忽略大小写。
        		Matcher m; 
        		m = p.matcher(stringReceiveBuffer); //使用编译好的模式，来匹配字串。
        		// The byte after AA sets how many hex characters the frame needs: a length of 04
        		// gives end = (4 + 4) * 2 = 16, so 16 characters from the first AA are needed.
        		// With no AA, or a non-word character after it, matches() fails and end is -1.
        		int end = m.matches() ? (Integer.parseInt(m.group(2), 16) + 4) * 2 : -1; // AA LEN 数据 CS AC
        		if(end > 0 && m.group(1).length() >= end) {
        			// Cleared before dispatch, so any characters after the frame's end are dropped
        			// rather than kept for the next frame.
        			stringReceiveBuffer = ""; //清空缓存区
        			stringReceive = m.group(1).substring(0, end); //将整包返回
                	Log.d(TAG, stringReceive + "发现一个有效数据包：");
                	// 发送到处理程序
                	RXD(stringReceive);
        		} else {
        			Log.d(TAG, stringReceiveBuffer + "发现无效数据包，抛弃！");
        		}
            }
        }
    };
    
    void RXD(String data) {
		//解析指令内容
		Pattern p;
		p = Pattern.compile("^AA0401F002(\\w{2})\\w{2}AC$",Pattern.CASE_INSENSITIVE); // 简单的通配符的写法，忽略大小写。
		Matcher m ;
		
		m = p.matcher(data); //使用编译好的模式，来匹配字串。
		if(m.matches()) {
			byte[] b;
			b = DigitalTrans.hexString2Bytes(m.group(1));
			( (TextView)findViewById(R.id.tv_Balance_point)).setText(Integer.toString(b[0]));	
			// b[0] is a signed Java byte and the bar stores it shifted by 50, the inverse of
			// onProgressChanged: a value of -5 shows as -5 and puts the bar at 45.
			seekBar_Balance_point.setProgress(b[0]+50);
		}
	
    }

    @Override
	protected void onCreate(Bundle bundle) {
	 	super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_setting_hub);
        
	 	
        this.findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View arg0) {
				 //关闭界面
				 DeviceSettingHubActivity.this.finish();				 
			 }
		});
        

        // onResume cancels this timer and starts a new one, so only one sending timer runs once
        // the screen is shown.
        startTimer();
        
        // 查找组件
        seekBar_Balance_point = (SeekBar)this.findViewById(R.id.seekbar_Balance_point);
        seekBar_Balance_point.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	private int Last_Progress;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				TimerState = "Run" ;
				
				/*
				 * 发布参数设置指令
				 */
				String command = "02 17 01  ";	
				
				// Masking turns the signed offset into its two's-complement byte before
				// conversion: bar position 45 gives -5, which is sent as 251.
				String param = DigitalTrans.algorismToHEXString(Last_Progress & 0XFF);
				command += param;
				
				DevicePanelActivity.getDevicePanelActivity().writeHex(BluetoothDataPacket.Pack(command));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// In "Stop" the timer sends nothing, so no polling frames go out while the bar is
				// being dragged.
				TimerState = "Stop" ;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				/*
				 * 接过滚动条滚动的数据
				 */
				Last_Progress = progress - 50 ;
				TextView tv = (TextView)findViewById(R.id.tv_Balance_point);
				tv.setText(Integer.toString(Last_Progress));											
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
   				// Runs on the Timer's own background thread; the first send comes 300 ms after
   				// scheduling, then one every 1000 ms.
   				if (TimerState == "Run") {
   					DevicePanelActivity.getDevicePanelActivity().writeHex(BluetoothDataPacket.Pack("01 f0 01 17"));
   				}   			
   			} 			
   		}, 300, 1000) ;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        //更新数据状态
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
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
		timer = null;
	}
	
	/* 设定蓝牙通信过程中Action消息类型过滤器*/
	private static IntentFilter makeGattUpdateIntentFilter() {
		// The receiver acts only on ACTION_DATA_AVAILABLE; the other three actions are delivered
		// and ignored.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED"); //和Gatt服务器建立连接消息
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");//和Gatt服务器断开连接消息
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");// Android和Gatt服务器发现新Services的消息
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");// Android从Gatt服务器收到数据消息
		return intentFilter;
	}
	
	
}
