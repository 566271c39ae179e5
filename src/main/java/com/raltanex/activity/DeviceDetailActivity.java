/*
 * Shows live readings of a connected device on one screen. A timer polls the device every half
 * second through the panel activity, and the broadcast receiver rebuilds whole frames from the hex
 * text chunks that arrive in data broadcasts. Each complete frame goes to RXD, which pulls twelve
 * of its fields by regex, scales them and fills the matching rows, converting distance and speed
 * when the stored speed unit is "Meiles". Polling and parsing happen only for App.OLD_DEVICE. The
 * receiver and the timer both run only between onResume and onPause, and the timer is recreated on
 * each resume.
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
import android.widget.EditText;
import android.widget.TextView;

import com.raltanex.app.App;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Unit;
import com.greendrivenew.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceDetailActivity extends Activity {
	private final static String TAG = "RaltaNex";
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	/**
	 * Replaced with a new Timer by each startTimer call, because a cancelled java.util.Timer
	 * cannot schedule tasks again; onPause cancels it and onResume builds the next one.
	 */
	private Timer timer;
	private SharedPreferencesClass sp;
	/**
	 * Read once in onCreate; the value "Meiles" in any case switches mileage, speed and range to
	 * miles, and any other value keeps kilometres.
	 */
	private String SpeedUnit;

	protected EditText tx_txd, tx_rxd;
	protected TextView tv_lenght;

	/**
	 * Registered in onResume without a handler, so it runs on the main thread and RXD can touch
	 * views directly; of the four actions in the filter, only ACTION_DATA_AVAILABLE is handled.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				String temp_data = intent
						.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				Log.d(TAG, temp_data + "发现一个数据包：");

				if (App.device_type == App.OLD_DEVICE) {
					// Chunks arrive piecemeal, so each one is appended to what is still pending
					// until a whole frame is present.
					if (stringReceiveBuffer != ""
							&& stringReceiveBuffer != null) {
						stringReceiveBuffer += temp_data;
					} else
						stringReceiveBuffer = temp_data;
					// a whole packet: AA LEN payload CS AC, LEN counting the payload's bytes
					Pattern p = Pattern.compile(".*?(AA(\\w{2})\\w*)",
							Pattern.CASE_INSENSITIVE);
					// The lazy prefix skips anything before the first "AA", and group 2 takes the
					// next two hex digits as the length byte; matches() succeeds only when the
					// rest of the buffer is all word characters.
					Matcher m = p.matcher(stringReceiveBuffer);
					// Frame length in hex characters is (LEN + 4) * 2, the 4 covering AA, LEN,
					// checksum and AC: the 45-byte payload laid out in RXD gives LEN 2D, 49 bytes
					// in all, so end is 98.
					int end = m.matches() ? (Integer.parseInt(m.group(2), 16) + 4) * 2 : -1;
					// Until that many characters have arrived, the buffer is left as it is and the
					// next chunk is added to it.
					if (end > 0 && m.group(1).length() >= end) {
						// Emptied before parsing so the next frame starts fresh; any characters
						// past end are dropped along with it.
						stringReceiveBuffer = "";
						String result_data = m.group(1).substring(0, end);
						Log.d(TAG, result_data + "发现一个有效数据包：");
						RXD(result_data);
					} else {
						Log.d(TAG, stringReceiveBuffer + "发现无效数据包，抛弃！");
					}
				}

			}
		}
	};
	private String stringReceiveBuffer;

	/**
	 * Takes one complete frame as hex text. The pattern fixes the frame layout, with each value
	 * preceded by a byte equal to its own size (01, 02 or 04). A frame that does not fit exactly
	 * leaves every view unchanged.
	 */
	void RXD(String result_data) {
		Pattern pattern = Pattern
				.compile(
						"^AA\\w{2}01F00104(\\w{8})02(\\w{4})04(\\w{8})04(\\w{8})02(\\w{4})01(\\w{2})02(\\w{4})01(\\w{2})02(\\w{4})02(\\w{4})02(\\w{4})02(\\w{4})01(\\w{2})\\w{2}AC$",
						Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(result_data);
		if (matcher.matches()) {
			// num1总行驶里程
			double num1 = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket
					.reverseHexString(matcher.group(1)));
			// Raw total mileage is divided by 1000 before display: a raw 12340 shows as "12.3Km".
			num1 = num1 * 1.0 / 1000;
			if (SpeedUnit.equalsIgnoreCase("Meiles")) {
				((TextView) findViewById(R.id.tv_nowways))
						.setText(String.format("%.1f", Unit.km2miles(num1))
								+ "Miles");
			} else {
				((TextView) findViewById(R.id.tv_nowways)).setText(String
						.format("%.1f", num1) + "Km");
			}
			// Each row is set visible only once a valid frame has filled it.
			findViewById(R.id.RelativeLayout_nowways).setVisibility(
					View.VISIBLE);
			// num1数据处理
			// /////////////////////////////////////////////////////////
			// num2温度
			double num2 = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket
					.reverseHexString(matcher.group(2)));
			// Temperature comes in tenths: a raw 253 becomes 25.3°C.
			num2 = num2 * 1.0 / 10;
			((TextView) findViewById(R.id.tv_temperature))
					.setText(String.valueOf(num2) + "°C");
			findViewById(R.id.RelativeLayout_temperature).setVisibility(
					View.VISIBLE);
			// num2数据处理
			// /////////////////////////////////////////////////////////
			// num3总运行时间
			int num3 = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket
					.reverseHexString(matcher.group(3)));
			((TextView) findViewById(R.id.tv_runtime))
					.setText(second_formart(num3));
			findViewById(R.id.RelativeLayout_runtime).setVisibility(
					View.VISIBLE);
			// num3数据处理
			// /////////////////////////////////////////////////////////
			// num4本次启动运行时间
			int num4 = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket
					.reverseHexString(matcher.group(4)));

			((TextView) findViewById(R.id.tv_CurrentRuntime))
					.setText(second_formart(num4));
			findViewById(R.id.RelativeLayout_CurrentRuntime).setVisibility(
					View.VISIBLE);
			// num4数据处理
			// /////////////////////////////////////////////////////////
			// num5最大速度
			double num5 = (short) DigitalTrans
					.hexStringToAlgorism(BluetoothDataPacket
							.reverseHexString(matcher.group(5)));
			// The (short) cast reads the two bytes as signed, so raw values from 8000 up come out
			// negative; raw / 1000 * 3.6 then gives the Km/h figure, so a raw 5000 shows as
			// 18.0Km/h.
			num5 = num5 * 1.0 / 1000 * 3.6;
			if (SpeedUnit.equalsIgnoreCase("Meiles")) {
				((TextView) findViewById(R.id.tv_MaxSpeed)).setText(String
						.format("%.1f", Unit.Kmh2Mph(num5)) + "MPH");
			} else {
				((TextView) findViewById(R.id.tv_MaxSpeed)).setText(String
						.format("%.1f", num5) + "Km/h");
			}
			findViewById(R.id.RelativeLayout_MaxSpeed).setVisibility(
					View.VISIBLE);
			// num5数据处理
			// /////////////////////////////////////////////////////////
			// num6电池状态
			String num6 = BluetoothDataPacket.reverseHexString(matcher
					.group(6));
			((TextView) findViewById(R.id.tv_battery_state)).setText(num6);
			// Battery state is shown as the reversed hex digits themselves, with no numeric
			// conversion.
			findViewById(R.id.RelativeLayout_battery_state).setVisibility(
					View.VISIBLE);
			// num6数据处理
			// /////////////////////////////////////////////////////////
			// num7电池温度
			double num7 = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket
					.reverseHexString(matcher.group(7)));
			// Battery temperature uses the same tenths scaling as num2.
			num7 = num7 * 1.0 / 10;
			((TextView) findViewById(R.id.tv_battery_temperature))
					.setText(String.valueOf(num7) + "°C");
			findViewById(R.id.RelativeLayout_battery_temperature)
					.setVisibility(View.VISIBLE);
			// num7数据处理
			// /////////////////////////////////////////////////////////
			// num8异常标志
			int num8 = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket
					.reverseHexString(matcher.group(8)));
			((TextView) findViewById(R.id.tv_ErrorCode)).setText(num8 + "");
			// The error flag is shown as a decimal integer.
			findViewById(R.id.RelativeLayout_ErrorCode).setVisibility(
					View.VISIBLE);
			// num8数据处理
			// /////////////////////////////////////////////////////////
			// num9瞬时速度
			double num9 = (short) DigitalTrans
					.hexStringToAlgorism(BluetoothDataPacket
							.reverseHexString(matcher.group(9)));
			// Uses the same signed cast and scaling as the maximum speed.
			num9 = num9 * 1.0 / 1000 * 3.6;
			if (SpeedUnit.equalsIgnoreCase("Meiles")) {
				((TextView) findViewById(R.id.tv_speed))
						.setText(String.format("%.1f", Unit.Kmh2Mph(num9))+ "MPH");
			} else {
				((TextView) findViewById(R.id.tv_speed)).setText(String.format(
						"%.1f", num9) + "Km/h");
			}
			findViewById(R.id.RelativeLayout_speed).setVisibility(View.VISIBLE);
			// num9数据处理
			// ///////////////////////////////////////////////////////////
			// num10电压
			
			// num11电流
			double m11 = (short) DigitalTrans
					.hexStringToAlgorism(BluetoothDataPacket
							.reverseHexString(matcher.group(12)));

			// Current comes from group 12 and voltage from group 11; both are signed and in
			// tenths.
			m11 = m11 * 1.0 / 10;

			double m10 = (short) DigitalTrans
					.hexStringToAlgorism(BluetoothDataPacket
							.reverseHexString(matcher.group(11)));

			m10 = m10 * 1.0 / 10;
			
			((TextView) findViewById(R.id.tv_Voltage)).setText(String.format(
					"%.1f", m10) + "V");
			findViewById(R.id.RelativeLayout_Voltage).setVisibility(
					View.VISIBLE);

			// num10数据处理
			// ///////////////////////////////////////////////////////////
			
			((TextView) findViewById(R.id.tv_Electric_current)).setText(String.format(
					"%.1f", m11) + "A");
			findViewById(R.id.RelativeLayout_Electric_current).setVisibility(
					View.VISIBLE);

			// num11数据处理
			// //////////////////////////////////////////////////
			// m12电池余量
			int m12 = DigitalTrans.hexStringToAlgorism(BluetoothDataPacket
					.reverseHexString(matcher.group(13)));

			((TextView) findViewById(R.id.tv_battery)).setText(m12 + "%");
			findViewById(R.id.RelativeLayout_battery).setVisibility(
					View.VISIBLE);// 显示控制器电池余量
			// m12数据处理
			// //////////////////////////////////////////////////
			
			//主机当前功率
			double power=m11*m10;
			((TextView) findViewById(R.id.tv_Current_Power)).setText(String.format(
					"%.1f", power) + "W");
			// Power is voltage times current after scaling: raw 360 and 25 give 36.0V, 2.5A and
			// "90.0W".
			findViewById(R.id.RelativeLayout_Current_Power).setVisibility(
					View.VISIBLE);

			String batteryCapacity = "";
			// An empty stored capacity falls back to "4.4", so both the label and the range
			// estimate below use that default.
			batteryCapacity = sp.read_data("batteryCapacity");
			if (batteryCapacity.length() == 0)
				batteryCapacity = "4.4";
			((TextView) findViewById(R.id.tv_Battery_Capacity)).setText(
					batteryCapacity + "AH");
			findViewById(R.id.RelativeLayout_Battery_Capacity).setVisibility(
					View.VISIBLE);

			double residual_mileage = 0;
			// Range is the battery percentage times 30 for a "5.8" capacity and times 20
			// otherwise, divided by 100: at 50% that is 15.0 or 10.0 Km.
			if(batteryCapacity.equalsIgnoreCase("5.8")){
				residual_mileage=m12*30*1.0/100;
			}else{
				residual_mileage=m12*20*1.0/100;
			}
			
			
			// Range is converted with Unit.km2miles, the same conversion used for total mileage.
			if (SpeedUnit.equalsIgnoreCase("Meiles")) {
				((TextView) findViewById(R.id.tv_Residual_mileage)).setText(String
						.format("%.1f", Unit.km2miles(residual_mileage)) + "Meiles");
			} else {
				((TextView) findViewById(R.id.tv_Residual_mileage)).setText(String.format(
						"%.1f", residual_mileage) + "Km");
			}
			
			
			findViewById(R.id.RelativeLayout_Residual_mileage).setVisibility(
					View.VISIBLE);
		}
	}

	/**
	 * Splits a second count into hours, minutes and seconds by integer division: 3725 gives 62
	 * minutes and "1 h 2 m 5 s".
	 */
	String second_formart(int second) {
		int minute = second / 60;
		return minute / 60 + " h " + minute % 60 + " m " + second % 60 + " s";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// IoT devices get their own layout, but the receiver and the timer still act only for
		// App.OLD_DEVICE.
		if(App.device_type == App.IOT_DEVICE){
			setContentView(R.layout.activity_device_detail_new);
		}else{
			setContentView(R.layout.activity_device_detail);
		}
		

		final Intent intent = getIntent();

		// sp must exist before SpeedUnit is read, and RXD also uses it to read the battery
		// capacity.
		sp = new SharedPreferencesClass(
				DeviceDetailActivity.this);
		//速度单位
		SpeedUnit = sp.read_data("SpeedUnit");
		
		((TextView) findViewById(R.id.device_name)).setText(intent
				.getStringExtra(EXTRAS_DEVICE_NAME));
		((TextView) findViewById(R.id.device_address)).setText(intent
				.getStringExtra(EXTRAS_DEVICE_ADDRESS));
		((TextView) findViewById(R.id.connection_state)).setText(intent
				.getStringExtra("Connect_Status"));
		((TextView) findViewById(R.id.software_version)).setText(intent
				.getStringExtra("SoftwareVersion"));
		((TextView) findViewById(R.id.hardware_version)).setText(intent
				.getStringExtra("HardwareVersion"));
		((TextView) findViewById(R.id.sn)).setText(intent.getStringExtra("SN"));
		

		findViewById(R.id.deviceinfos_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});

		// Polling starts here; onResume, which follows onCreate, cancels this timer and starts
		// another, so only one timer runs at a time.
		startTimer();
	}

	private void startTimer() {
		// 定时请求设备数据
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Only App.OLD_DEVICE is polled; other device types get no request.
				if (App.device_type != App.IOT_DEVICE) {
					if (App.device_type == App.OLD_DEVICE) {
						String str = "01 f0 0D 30 25 27 28 29 2b 2a 00 32 22 20 21 19";
						String s = BluetoothDataPacket.Pack(str);
						// The packed request is sent through the instance that
						// DevicePanelActivity.getDevicePanelActivity() returns.
						DevicePanelActivity.getDevicePanelActivity()
								.writeHex(s);
					}
				}
			}
		};
		// The first request goes out after 600 ms, then one every 500 ms until the timer is
		// cancelled.
		timer.schedule(timerTask, 600, 500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so frames are parsed only while the screen
		// is in front.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// Cancelling first keeps a second timer from running alongside the one started in onCreate
		// or on an earlier resume.
		if (timer != null) {
			timer.cancel();
		}
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws, so this call must stay paired
		// with the registration in onResume.
		unregisterReceiver(mGattUpdateReceiver);
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// timer is not null here, because onCreate always starts one.
		timer.cancel();
		timer = null;
	}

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
