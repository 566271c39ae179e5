/*
 * Drives one device action from a screen with a circular progress view: the start button sends a
 * packed "03 31" request, and the receiver rebuilds reply frames from hex chunks and passes them
 * to RXD. One exact reply asks the user to confirm and then sends "0332". Another exact reply
 * starts a progress count of about ten seconds on the handler, which ends in a success dialog that
 * closes the screen. Other replies containing 0131 or 0132 only show a tip.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivo.view.CircleProgress;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceHorizontalActivity extends Activity {
	
	private final static String TAG = "RaltaNex";
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	protected EditText tx_txd, tx_rxd;
	protected TextView tv_lenght;
	private BluetoothLeService mBluetoothLeService;
	private CircleProgress pv;
	private int preColor = Color.parseColor("#2c2200");
	private int progressColor = Color.parseColor("#6bb849");
	private int CircleColor = Color.parseColor("#CCCCCC");
	private int textColor = Color.parseColor("#9bb879");
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				String temp_data = intent
						.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
				Log.d(TAG, temp_data + "发现一个数据包：");

				// Chunks are appended until a complete frame can be found in the buffer.
				if (stringReceiveBuffer != ""
						&& stringReceiveBuffer != null) {
					stringReceiveBuffer += temp_data;
				} else
					stringReceiveBuffer = temp_data;
				// The greedy prefix makes group 1 start at the last "AA" that still has an "AC"
				// after it, and the greedy middle runs to the last "AC": "00AA0301ACFF" yields
				// "AA0301AC".
				Pattern p = Pattern.compile(".*(AA.*AC).*",
						Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(stringReceiveBuffer);
				if (m.matches()) {
					// The buffer is cleared on a match, so anything around the frame is dropped;
					// without a match it is kept for the next chunk.
					stringReceiveBuffer = "";
					String result_data = m.group(1);
					Log.d(TAG, result_data + "发现一个有效数据包：");
					RXD(result_data);
				} else {
					Log.d(TAG, stringReceiveBuffer + "发现无效数据包，抛弃！");
				}

			}
		}
	};
	private String stringReceiveBuffer;

	void RXD(String result_data) {

		// Exact, case-sensitive whole-frame matches, unlike the two contains-style searches below.
		Pattern pattern1 = Pattern.compile("^AA03013101CCAC$");
		Matcher matcher1 = pattern1.matcher(result_data);

		Pattern pattern2 = Pattern.compile("^AA03013201CBAC$");
		Matcher matcher2 = pattern2.matcher(result_data);

		Pattern pattern = Pattern.compile(".*0131.*",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(result_data);

		// pattern1 is reused for the 0132 search; matcher1 was already built from the earlier
		// pattern and keeps it.
		pattern1 = Pattern.compile(".*0132.*",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher3 = pattern1.matcher(result_data);

		// The exact frames must be tested first, because they also contain 0131 and 0132 and would
		// otherwise land in the tip branches.
		if (matcher1.matches()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.Notice));
			builder.setMessage(getResources().getString(R.string.Horizontal_Notice2));
			// Confirming sends the packed "0332" request through the panel activity; Close only
			// dismisses the dialog.
			builder.setPositiveButton(getResources().getString(R.string.OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						
							String s = "";
							s = "0332";
							s = BluetoothDataPacket.Pack(s);
							DevicePanelActivity.getDevicePanelActivity()
									.writeHex(s);
						}
					});
			
			builder.setNegativeButton(
					getResources().getString(R.string.Close),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			
			builder.show();

		} else if (matcher2.matches()) {

			// Starts the count at 1; the handler then steps it once every 100 ms.
			han.sendEmptyMessageDelayed(1, 100);
			
		} else if (matcher.matches()) {
			
			Util.showTips(this, "The device cannot execute this action!");
		
		}else if (matcher3.matches()) {
			
			Util.showTips(this, "The device cannot execute this action!");
		
		}
		
	}
	/**
	 * Bound to the main thread's looper, since the field is set while the activity is constructed;
	 * msg.what carries the progress value.
	 */
	Handler han = new Handler() {
		public void handleMessage(android.os.Message msg) {
			pv.setValue(msg.what);
			// Each value schedules the next, so going from 1 to 99 takes 98 steps of 100 ms, about
			// 9.8 s.
			if (msg.what < 99)
				han.sendEmptyMessageDelayed(msg.what + 1, 100);
			// At 99 no further message is queued and the success dialog appears; its OK button
			// finishes the activity.
			if (99 == msg.what) {

				AlertDialog.Builder builder = new AlertDialog.Builder( 	
						DeviceHorizontalActivity.this);
				builder.setTitle(getResources().getString(R.string.Notice));
				builder.setMessage(getResources().getString(R.string.execution_success));
				builder.setPositiveButton(
						getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				builder.show();	
			}
		};
	};

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_horizontal);
		
		findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		pv = (CircleProgress) findViewById(R.id.progressview1);
		// Styles the ring with the colour fields above and a width of 50.
		pv.setTextColor(textColor).setCircleBackgroud(CircleColor).setPreProgress(progressColor).setProgress(preColor).setProdressWidth(50)
				.setPaddingscale(0.8f);
		
		
		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The reply to this request arrives later through the receiver and is handled by
				// RXD.
				DevicePanelActivity.getDevicePanelActivity().writeHex(
						BluetoothDataPacket.Pack("03 31"));
					
			} 	  
		});
	}
	
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so replies that arrive while the screen is in
		// the background are not handled.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		han.removeCallbacksAndMessages(null); // 退出后进度动画不再继续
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
