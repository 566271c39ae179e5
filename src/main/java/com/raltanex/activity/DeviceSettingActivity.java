/*
 * Shows and edits a Bluetooth device's settings screen. It does this by polling the device once a
 * second and sending a command packet for each toggle or slider the user changes. The timer sends
 * a read request through DevicePanelActivity. Replies arrive as ACTION_DATA_AVAILABLE broadcasts,
 * which the receiver reassembles and hands to RXD to refresh the views. The steering and pedal
 * settings are shown from SharedPreferences, not from the reply. The fromDevice flag stops RXD's
 * own checkbox updates from being sent back as commands. TimerState pauses polling while a slider
 * is being dragged.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceSettingActivity extends Activity {
	private final static String TAG = "RaltaNex";

	/**
	 * Polling timer; it is replaced on each onResume, cancelled in onPause, and nulled in
	 * onDestroy.
	 */
	private Timer timer;

	private CheckBox CheckBox_Auto_Steering;
	private CheckBox CheckBox_Auto_Pedal;
	private CheckBox CheckBox_Automatic_shutdown;
	private CheckBox checkBox_Lock_Buzzer;
	private CheckBox checkBox_Back_overspeed_alarm;
	private CheckBox checkBox_Turn_off_brake_light;

	private SeekBar seekBar_speed_limit;
	private SeekBar seekBar_steering_value;
	private SeekBar seekBar_Pedal_value;
	private SeekBar seekBar_Balance_point;

	private String HardwareVersion;
	
	/**
	 * onCreate replaces this with an instance built after super.onCreate, so the listeners use
	 * that one.
	 */
	private SharedPreferencesClass sp = new SharedPreferencesClass(this);

	/**
	 * Handles only ACTION_DATA_AVAILABLE; the other three actions in the filter are ignored.
	 * Fragments are joined until one whole packet is present.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Hex text received so far that does not yet form a whole packet; it persists across
		// broadcasts.
		private String stringReceiveBuffer;

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				String data = intent
						.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				Log.d(TAG, data + "发现一个数据包：");
				if (stringReceiveBuffer == "" || stringReceiveBuffer == null) {
					stringReceiveBuffer = data;
				} else {
					stringReceiveBuffer = stringReceiveBuffer + data;
				}

				// A whole packet, AA LEN payload CS AC, LEN counting the payload's bytes: group 2
				// starts at the first "AA". On a match the whole buffer is cleared, so any text
				// after the packet is dropped.
				Pattern pattern = Pattern.compile("(.*?(AA(\\w{2})\\w*))", Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(stringReceiveBuffer);
				// The packet length in hex characters is (LEN + 4) * 2, adding the AA, LEN,
				// checksum and AC bytes. For example, LEN 17 is 23 bytes, so (23 + 4) * 2 = 54
				// characters, which is exactly the length RXD's pattern expects. If the buffer
				// does not match, end is -1.
				int end = matcher.matches() ? (Integer.parseInt(matcher.group(3), 16) + 4) * 2 : -1;
				// A packet whose tail has not yet arrived fails this length test, so it stays
				// buffered until the next fragment completes it.
				if (end > 0 && matcher.group(2).length() >= end) {
					stringReceiveBuffer = "";
					data = matcher.group(2).substring(0, end);
					Log.d(TAG, data + "发现一个有效数据包：");
					RXD(data);

				} else {
					// The buffer is kept, not cleared, so the next broadcast is appended to this
					// text.
					Log.d(TAG, stringReceiveBuffer + "发现无效数据包，抛弃！");
				}
			}
		}
	};

	// set while RXD shows the device's state in the boxes
	private boolean fromDevice;

	/**
	 * Parses one whole packet. Only the AA17 01F0 reply with ten "01 XX" value pairs is accepted;
	 * any other packet is ignored. Group 1 sets the speed limit, groups 7 to 10 set the four
	 * device-driven checkboxes, and groups 2 to 6 are not read.
	 */
	void RXD(String DT) {
		// 正则表达式规则
		String regEx = "^AA1701F00101(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})01(\\w{2})\\w{2}AC$";
		// 编译正则表达式
		Pattern pattern = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(DT);
		if (matcher.matches()) {
			int i;
			String string;
			
			// 限速
			i = DigitalTrans.hexStringToAlgorism((BluetoothDataPacket
					.reverseHexString(matcher.group(1))));
			((TextView) findViewById(R.id.tv_speed_limit)).setText(Integer
					.toString(i));
			// This moves the slider programmatically, which fires its onProgressChanged and
			// overwrites that listener's Last_Progress. Polling is stopped while dragging so that
			// this does not move the thumb under the finger.
			seekBar_speed_limit.setProgress(i);
			
			//自动方向
			string = sp.read_data("DeviceSettingActivity_Auto_Steering");
			// An empty stored value means the key was never written, so auto steering defaults to
			// on (1).
			if (string.equalsIgnoreCase("")) {
				i = 1;
			}else {
				i=Integer.valueOf(string);
			}
			
			// With auto steering off, the manual steering value row is shown; with it on, the row
			// is hidden.
			if (i==0) {
				CheckBox_Auto_Steering.setChecked(false);
				findViewById(R.id.LinearLayout_SteeringValue).setVisibility(View.VISIBLE);
			}else {
				CheckBox_Auto_Steering.setChecked(true);
				findViewById(R.id.LinearLayout_SteeringValue).setVisibility(View.GONE);
			}
			
			// The steering value comes from the value stored when the slider was released,
			// defaulting to 50; the device's reply is not used here.
			string = sp.read_data("DeviceSettingActivity_Steering_Value");
			if (string.equalsIgnoreCase("")) {
				i = 50;
			}else {
				i=Integer.valueOf(string);
			}
			((TextView) findViewById(R.id.tv_steering_value)).setText(Integer
					.toString(i));
			seekBar_steering_value.setProgress(i);
			
			//自动踏板
			string = sp.read_data("DeviceSettingActivity_Auto_Pedal");
			if (string.equalsIgnoreCase("")) {
				i = 1;
			}else {
				i=Integer.valueOf(string);
			}
			
			if (i==0) {
				CheckBox_Auto_Pedal.setChecked(false);
				findViewById(R.id.LinearLayout_Pedal_valuey).setVisibility(View.VISIBLE);
			}else {
				CheckBox_Auto_Pedal.setChecked(true);
				findViewById(R.id.LinearLayout_Pedal_valuey).setVisibility(View.GONE);
			}
			
			
			
			string = sp.read_data("DeviceSettingActivity_Pedal_value");
			if (string.equalsIgnoreCase("")) {
				i = 50;
			}else {
				i=Integer.valueOf(string);
			}
			((TextView) findViewById(R.id.tv_Pedal_value)).setText(Integer
					.toString(i));
			seekBar_Pedal_value.setProgress(i);
			
			// the reply may be older than a toggle just sent: showing it must not send it back
			fromDevice = true;
			// Groups 7 to 10 answer codes 38, 39, 3A and 3B of the poll request, in the same
			// order. A non-zero value means the feature is on.
			i = DigitalTrans.hexStringToAlgorism((BluetoothDataPacket
					.reverseHexString(matcher.group(7))));
			CheckBox_Automatic_shutdown.setChecked(i !=0);// 自动关机
			
			i = DigitalTrans.hexStringToAlgorism((BluetoothDataPacket
					.reverseHexString(matcher.group(8))));
			checkBox_Lock_Buzzer.setChecked(i !=0);// 锁车蜂鸣器
			
			i = DigitalTrans.hexStringToAlgorism((BluetoothDataPacket
					.reverseHexString(matcher.group(9))));
			checkBox_Back_overspeed_alarm.setChecked(i !=0);// 倒车超速警告
			
			i = DigitalTrans.hexStringToAlgorism((BluetoothDataPacket
					.reverseHexString(matcher.group(10))));
			// This box is inverted: a value of 0 checks it, matching its listener, which sends 00
			// when checked and 01 when unchecked.
			checkBox_Turn_off_brake_light.setChecked(i ==0);// 关闭刹车灯
			// This is reset right after the four updates. setChecked calls the listeners
			// synchronously, so they see the flag while it is set.
			fromDevice = false;
			
			
			
			

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_setting);
		
		// This is rebuilt with the Activity as a created context before any preference is read.
		sp = new SharedPreferencesClass(this);
		
		Spinner spinner = (Spinner) findViewById(R.id.spinner_batteryCapacity);
        ArrayAdapter spinner_adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
        		new String[]{"4.4AH", "5.8AH"});
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(spinner_adapter);
        
        String textString = sp.read_data("batteryCapacity");
        // Any stored value other than "5.8", including an empty one, selects 4.4AH.
        if (textString.equalsIgnoreCase("5.8")) {
        	spinner.setSelection(1);
		}else {
			spinner.setSelection(0);
		}
        
		// The spinner can report its initial selection here as well, which writes back the value
		// just shown.
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					sp.wirte_data("batteryCapacity", "4.4");
				} else {
					sp.wirte_data("batteryCapacity", "5.8");
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		findViewById(R.id.deviceinfos_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		findViewById(R.id.buttonHorizontal).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DeviceSettingActivity.this,DeviceHorizontalActivity.class);
						startActivity(intent);
					}
				});
		
		findViewById(R.id.buttonColor).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DeviceSettingActivity.this,DeviceColorActivity.class);
						startActivity(intent);
					}
				});
		
		findViewById(R.id.buttonUnit).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DeviceSettingActivity.this,UserMainSettingKm.class);
						startActivity(intent);
					}
				});

 
		// This timer is cancelled and replaced by the one started in onResume, which follows
		// onCreate.
		startTimer();

		CheckBox_Auto_Steering = (CheckBox) findViewById(R.id.checkBox_Auto_Steering);
		CheckBox_Auto_Steering
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unlike the device-driven boxes, these two send a command and also store
						// the choice, since RXD rebuilds them from the stored value.
						if (isChecked == true) {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  14  01  01"));
							sp.wirte_data("DeviceSettingActivity_Auto_Steering", "1");
						} else {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  14  01  00"));
							sp.wirte_data("DeviceSettingActivity_Auto_Steering", "0");
						}
					}
				});
		
		CheckBox_Auto_Pedal = (CheckBox) findViewById(R.id.checkBox_Auto_Pedal);
		CheckBox_Auto_Pedal
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked == true) {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  0B  01  01"));
							sp.wirte_data("DeviceSettingActivity_Auto_Pedal", "1");
						} else {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  0B  01  00"));
							sp.wirte_data("DeviceSettingActivity_Auto_Pedal", "0");
						}
					}
				});
		
		CheckBox_Automatic_shutdown = (CheckBox) findViewById(R.id.checkBox_Automatic_shutdown);
		CheckBox_Automatic_shutdown
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (fromDevice) return; // the device's own state: nothing to send
						if (isChecked == true) {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  38  01  01"));
						} else {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  38  01  00"));
						}
					}
				});

		checkBox_Lock_Buzzer = (CheckBox) findViewById(R.id.checkBox_Lock_Buzzer);
		checkBox_Lock_Buzzer
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (fromDevice) return;
						if (isChecked == true) {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  39  01  01"));
						} else {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  39  01  00"));
						}
					}
				});

		checkBox_Back_overspeed_alarm = (CheckBox) findViewById(R.id.checkBox_Back_overspeed_alarm);
		checkBox_Back_overspeed_alarm
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (fromDevice) return;
						if (isChecked == true) {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  3A  01  01"));
						} else {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  3A  01  00"));
						}
					}
				});

		checkBox_Turn_off_brake_light = (CheckBox) findViewById(R.id.checkBox_Turn_off_brake_light);
		checkBox_Turn_off_brake_light
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (fromDevice) return;
						// Inverted: checking the box sends 00.
						if (isChecked == true) {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  3B  01  00"));
						} else {
							DevicePanelActivity
									.getDevicePanelActivity()
									.writeHex(
											BluetoothDataPacket.Pack("02  3B  01  01"));
						}
					}
				});

		seekBar_speed_limit = (SeekBar) findViewById(R.id.seekbar_speed_limit);
		seekBar_speed_limit
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Polling resumes before the value is sent. The next reply then shows the
						// device's value, which may still be the old one if it arrives first.
						TimerState = "Run";

						DevicePanelActivity
								.getDevicePanelActivity()
								.writeHex(
										BluetoothDataPacket.Pack("02  37  01  "
												+ DigitalTrans
														.algorismToHEXString(Last_Progress)));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Pauses the poll so RXD's setProgress cannot fight the drag.
						TimerState = "Stop";
					}

					// 当用户拖动滚动条上的滑动块时调用此方法,处理滚动条拖动的进度等
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						((TextView) findViewById(R.id.tv_speed_limit))
								.setText(Integer.toString(progress));
						// This holds the last progress from any source, including RXD's
						// setProgress, so a release without movement sends the value last
						// displayed.
						Last_Progress = progress;
					}

					private int Last_Progress;
				});

		seekBar_steering_value = (SeekBar) findViewById(R.id.seekbar_steering_value);
		seekBar_steering_value
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						TimerState = "Run";
						
						// The preference is written before the command, because RXD shows this
						// slider from the stored value rather than from the reply.
						sp.wirte_data("DeviceSettingActivity_Steering_Value", String.valueOf(Last_Progress));
						
						DevicePanelActivity
								.getDevicePanelActivity()
								.writeHex(
										BluetoothDataPacket.Pack("02  15  01  "
												+ DigitalTrans
														.algorismToHEXString(Last_Progress)));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						TimerState = "Stop";
					}

					// 当用户拖动滚动条上的滑动块时调用此方法,处理滚动条拖动的进度等
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						((TextView) findViewById(R.id.tv_steering_value))
								.setText(Integer.toString(progress));
						Last_Progress = progress;
					}

					private int Last_Progress;
				});

		seekBar_Pedal_value = (SeekBar) findViewById(R.id.seekbar_Pedal_value);
		seekBar_Pedal_value
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						TimerState = "Run";
						
						sp.wirte_data("DeviceSettingActivity_Pedal_value", String.valueOf(Last_Progress));
						
						DevicePanelActivity
								.getDevicePanelActivity()
								.writeHex(
										BluetoothDataPacket.Pack("02 0C  01  "
												+ DigitalTrans
														.algorismToHEXString(Last_Progress)));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						TimerState = "Stop";
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						((TextView) findViewById(R.id.tv_Pedal_value))
								.setText(Integer.toString(progress));
						Last_Progress = progress;
					}

					private int Last_Progress;

				});
		
		seekBar_Balance_point = (SeekBar) findViewById(R.id.seekbar_Balance_point);
		seekBar_Balance_point
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						TimerState = "Run";

						// The offset value is masked to one byte in two's complement. For example,
						// progress 30 gives -20, and -20 & 0xff = 236.
						String s = "02 17 01  " + DigitalTrans
								.algorismToHEXString(Last_Progress & 0xff);

						DevicePanelActivity.getDevicePanelActivity()
								.writeHex(BluetoothDataPacket.Pack(s));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						TimerState = "Stop";
					}

					// 当用户拖动滚动条上的滑动块时调用此方法,处理滚动条拖动的进度等
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// The bar's progress is shifted down by 50, so the midpoint of a 0 to 100
						// range reads 0. The shown text and the sent value both use the shifted
						// number.
						Last_Progress = progress-50;
						((TextView) findViewById(R.id.tv_Balance_point))
								.setText(Integer.toString(Last_Progress));
					}

					private int Last_Progress;
				});
	}

	/**
	 * This is read by the timer thread and written by the slider listeners on the UI thread; only
	 * "Run" lets the poll send.
	 */
	String TimerState = "Run";

	private void startTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer's own thread, 300 ms after scheduling and then every
				// 1000 ms.
				if (TimerState == "Run") {
					// The read request lists 0A (ten) codes, the same codes the write commands
					// use. RXD expects one value pair per code in this order.
					String s = "01 f0 0A 37 14 15 0B 0C 17 38 39 3A 3B";

					DevicePanelActivity.getDevicePanelActivity()
							.writeHex(BluetoothDataPacket.Pack(s));
				}
			}
		}, 300, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replies are only received while the screen is in the foreground.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (timer != null) {
			timer.cancel();
		}
		// Any earlier timer is cancelled first, so only one poll runs at a time.
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops along with the receiver, so no requests are sent while the screen is
		// hidden.
		unregisterReceiver(mGattUpdateReceiver);
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer was already cancelled in onPause; a second cancel has no effect.
		timer.cancel();
		timer = null;
	}

	/**
	 * Lists the four broadcast actions the receiver is registered for in onResume.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

}
