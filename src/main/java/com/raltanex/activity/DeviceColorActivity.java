/*
 * Screen that sends light-effect and color commands to the device as hex strings. Each change of
 * the ten-entry effect picker builds a command from the new index and passes it, packed by
 * BluetoothDataPacket, to the panel activity's writeHex. Moving over the color picker tints the
 * title with the chosen color. It then converts the RGB to a 16-bit 5-6-5 value, writes a color
 * command and echoes it in tv_rgb.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvivo.view.ColorPickerView;
import com.pelvivo.view.MyNumPicker;
import com.raltanex.util.BluetoothDataPacket;
import com.raltanex.util.DigitalTrans;
import com.raltanex.util.LogToFile;
import com.greendrivenew.R;

public class DeviceColorActivity extends Activity {

	private final static String TAG = "RaltaNex";

	private MyNumPicker number_pick;
	TextView tv_rgb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去标题
		setContentView(R.layout.activity_device_color);

		// 初始化Log
		LogToFile.init(DeviceColorActivity.this);

		// Back for DevicePanelActivity
		findViewById(R.id.deviceinfos_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// Labels for picker values 0 to 9 in this order, so the maximum of 9 set below must match
		// this array's length.
		String[] msgs = { getResources().getString(R.string.Turn_Off_Color_Light),
                getResources().getString(R.string.Single_Color_Gradient), getResources().getString(R.string.All_Color_Gradient),
                getResources().getString(R.string.All_Color_Light_Water), getResources().getString(R.string.Single_Color_Light_Water),
                getResources().getString(R.string.All_Color_Component), getResources().getString(R.string.All_Color_Flashing),
                getResources().getString(R.string.Single_Color_Flashing), getResources().getString(R.string.Warning_Light_One),
                getResources().getString(R.string.Warning_Light_Two) };

		number_pick = (MyNumPicker) findViewById(R.id.number_pick);

		number_pick.setMaxValue(9);
		number_pick.setMinValue(0);
		number_pick.setDisplayedValues(msgs);
		number_pick.setFocusable(true);
		number_pick.setClickable(false);
		number_pick.setFocusableInTouchMode(true);
		// The start value is set before the listener is attached, so no command is sent for it.
		number_pick.setValue(6);

		number_pick
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		number_pick.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker arg0, int oldVal, int newVal) {
				// Only the new index goes into the command; oldVal is only logged.
				String str0 = "02  0A  02  "
						+ DigitalTrans.algorismToHEXString(newVal) + " 00";
				tv_rgb.setText(str0);
				LogToFile.w(TAG, str0);
				Log.d(TAG, oldVal + "<>" + newVal);
				DevicePanelActivity.getDevicePanelActivity().writeHex(
						BluetoothDataPacket.Pack(str0));
			}
		});

		tv_rgb = (TextView) findViewById(R.id.tv_rgb);

		ColorPickerView colorPicker = (ColorPickerView) findViewById(R.id.cpv);

		colorPicker.setOnColorChangedListenner(new ColorPickerView.OnColorChangedListener() {

			@Override
			public void onMoveColor(int r, int g, int b) {
				// Pure black is ignored entirely: no tint, no command.
				if (r == 0 && g == 0 && b == 0) {
					return;
				}
				String hex_r = DigitalTrans.algorismToHEXString(r);
				String hex_g = DigitalTrans.algorismToHEXString(g);
				String hex_b = DigitalTrans.algorismToHEXString(b);

				String hex_rgb = hex_r + hex_g + hex_b;
				TextView title_device = (TextView) findViewById(R.id.deviceinfos_title);
				// parseColor throws unless the three converted parts form a valid color string.
				title_device.setTextColor(Color.parseColor("#" + hex_rgb));

				// Example: (255,128,64) gives 0xF800|0x0400|0x0008 = 0xFC08, formatted as "FC08"
				// before reverseHexString.
				int rgb565 = RGB_16(r, g, b);
				String hex_rgb565 = String.format("%04X", rgb565);

				String out = BluetoothDataPacket
						.reverseHexString(hex_rgb565);

				// 02 09 02 qqqq
				String str_color = "02  09  02 " + out;
				DevicePanelActivity.getDevicePanelActivity().writeHex(
						BluetoothDataPacket.Pack(str_color));
				tv_rgb.setText("RGB:" + r + "," + g + "," + b + " BT: "
						+ str_color);
			}

			@Override
			public void onColorChanged(int r, int g, int b) {

			}

		});

	}

	/**
	 * Keeps red's top 5 bits in bits 15-11, green's top 6 bits in bits 10-5 and blue's top 5 bits
	 * in bits 4-0.
	 */
	private int RGB_16(int r, int g, int b) {
		return (r & 0xF8) << 8 | (g & 0xFC) << 3 | (b & 0xF8) >> 3; // 5 6 5
	}
}
