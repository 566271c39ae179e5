/*
 * Runs one device procedure from a start button. Pressing it sends the frame "03 18" through
 * DevicePanelActivity. Replies arrive as hex-text broadcasts, are buffered until an AA…AC span is
 * found, and go to RXD. One exact reply opens a confirm dialog whose OK sends "0319". Another
 * starts a Handler-driven count on the CircleProgress view that runs to 99 and then offers to
 * close this screen and the panel screen. Other replies containing 0118 or 0119 show a tip. The
 * receiver is registered only between onResume and onPause.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivo.view.CircleProgress;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 节气门Activity
 * 说明：
 * 1.接收数据放置广播程序中，输入后通过Pattern 模式匹配通过返回的结果RXD处理相应功能；
 * 2.发送数据 调用 BluetoothDataPacket.Pack 格式化字符串包，并发送给蓝牙模块。
 *
 */
public class DeviceThrottleBrakeActivity extends Activity {
    private static final String TAG = "RaltaNex";
    
    protected TextView tv_lenght;
    
    private BluetoothLeService mBluetoothLeService = null;

    //传入参数
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME"; //蓝牙名字
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS"; //蓝牙地址

    	

	protected EditText tx_rxd;
    protected EditText tx_txd;

	private CircleProgress pv;
	private int preColor = Color.parseColor("#2c2200");
	private int progressColor = Color.parseColor("#6bb849");
	private int CircleColor = Color.parseColor("#CCCCCC");
	private int textColor = Color.parseColor("#9bb879");
	
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Collects fragments until an AA…AC span appears; text that does not match stays here and
        // grows with each broadcast.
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
        		// The leading .* is greedy, so the span starts at the last "AA" that still has an
        		// "AC" after it, and the inner greedy .* ends it at the last "AC". For example,
        		// "xxAA03011901E4ACyy" yields "AA03011901E4AC".
        		p = Pattern.compile(".*(AA.*AC).*",Pattern.CASE_INSENSITIVE); // 简单的通配符的写法，忽略大小写。
        		Matcher m; 
        		m = p.matcher(stringReceiveBuffer); //使用编译好的模式，来匹配字串。
        		if(m.matches()) {
        			// Cleared before dispatch, so any text after the span is dropped.
        			stringReceiveBuffer = ""; //清空缓存区
        			stringReceive = m.group(1); //将匹配的一串数字，返回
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
		Matcher m ;
		// The two exact frames are tested before the 0118/0119 contains-checks because they hold
		// those digits themselves; reversing the order would turn both into a tip.
		p = Pattern.compile("^AA03011801E5AC$"); // 精确匹配
		m = p.matcher(data); //使用编译好的模式，来匹配字串。
		if(m.matches()) {
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle(getResources().getString(R.string.Notice));  
		     builder.setMessage(getResources().getString(R.string.Horizontal_Notice2));
		     builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {  
		         public void onClick(DialogInterface dialog, int which) {  
		        	 // OK sends the follow-up frame; Close sends nothing.
		        	 DevicePanelActivity.getDevicePanelActivity().writeHex(BluetoothDataPacket.Pack("0319"));
		         }  
		     });  
		     builder.setNegativeButton(getResources().getString(R.string.Close), new DialogInterface.OnClickListener() {  
		         public void onClick(DialogInterface dialog, int which) {  
		             //什么都不做         
		         }  
		     });  
		     builder.show();
		} else {
			p = Pattern.compile("^AA03011901E4AC$"); // 精确匹配
			m = p.matcher(data); //使用编译好的模式，来匹配字串。
			if(m.matches()) {			
				// Starts the count at value 1 after 100 ms; the handler then keeps counting on its
				// own.
				han.sendEmptyMessageDelayed(1, 100);
			} else {
				p = Pattern.compile(".*0118.*",Pattern.CASE_INSENSITIVE); // 简单的通配符的写法，忽略大小写。
				m = p.matcher(data); //使用编译好的模式，来匹配字串。
				if(m.matches()) {			
					Util.showTips(this,"The device cannot execute this action!");					
				} else {
					p = Pattern.compile(".*0119.*",Pattern.CASE_INSENSITIVE); // 简单的通配符的写法，忽略大小写。
					m = p.matcher(data); //使用编译好的模式，来匹配字串。
					if(m.matches()) {
						Util.showTips(this,"The device cannot execute this action!");    
					}
				}					
			}			
		}	
    }
	  
	// 进度动画的Handler
	Handler han = new Handler(){
				// msg.what carries the progress value. Each value below 99 schedules the next one
				// 100 ms later, so the bar reaches 99 about 9.9 s after the reply. At 99 the
				// success dialog is shown and nothing more is scheduled.
				public void handleMessage(android.os.Message msg) {
					pv.setValue(msg.what);	
									
					if(msg.what < 99) {
						han.sendEmptyMessageDelayed(msg.what + 1, 100);//100毫秒后发送下一进度
					}
					
					if(msg.what == 99) {
						 AlertDialog.Builder builder = new AlertDialog.Builder(DeviceThrottleBrakeActivity.this);  
						 builder.setTitle(getResources().getString(R.string.Notice));
					     builder.setMessage(getResources().getString(R.string.execution_success));
					     builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {  
					         public void onClick(DialogInterface dialog, int which) {  
					        	 // Closes this screen and also the DevicePanelActivity instance.
					        	 DeviceThrottleBrakeActivity.this.finish();	//退出本界面
					        	 DevicePanelActivity.getDevicePanelActivity().finish();
					         }
					     });  
					                
					     builder.show();
					}
					}
			};

    @Override
	protected void onCreate(Bundle bundle) {
	 	super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_throttle_brake);
        
        this.findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View arg0) {
				 //关闭界面
				 DeviceThrottleBrakeActivity.this.finish();				 
			 }
		});
        
		pv = (CircleProgress) this.findViewById(R.id.progressview1);
		pv.setTextColor(textColor).setCircleBackgroud(CircleColor).setPreProgress(progressColor).setProgress(preColor).setProdressWidth(50).setPaddingscale(0.8f);
        
        
		Button button1 = (Button) this.findViewById(R.id.btn_start);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only sends the frame; the result arrives later through the receiver and RXD.
				DevicePanelActivity.getDevicePanelActivity().writeHex(BluetoothDataPacket.Pack("03 18"));			 
			}
		});
	}
    
	@Override
	protected void onResume() {
		super.onResume();
        //更新数据状态
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws, so this must stay paired with
		// the registration in onResume.
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		han.removeCallbacksAndMessages(null); // 退出后进度动画不再继续
	}
    
	/* 设定蓝牙通信过程中Action消息类型过滤器*/
	private static IntentFilter makeGattUpdateIntentFilter() {
		// The receiver acts only on ACTION_DATA_AVAILABLE; the other actions are ignored.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED"); //和Gatt服务器建立连接消息
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");//和Gatt服务器断开连接消息
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");// Android和Gatt服务器发现新Services的消息
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");// Android从Gatt服务器收到数据消息
		return intentFilter;
	}
	
}
