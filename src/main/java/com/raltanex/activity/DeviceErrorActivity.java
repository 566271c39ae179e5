/*
 * Shows one device error code, passed in the "ErrorCode" intent extra, together with its
 * description string. The codes "00" to "10" map to the string resources error_0 to error_16, and
 * any other code is shown on its own. The back view only closes the screen.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.greendrivenew.R;

public class DeviceErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_error);
		
		Intent intent = getIntent();
		String ErrorCode = intent.getStringExtra("ErrorCode");
		
		// contentEquals is case-sensitive, so "0A" to "0F" must arrive in upper case, and "0a"
		// falls through to the last branch. The resource suffix is the code's value in decimal:
		// "0C" shows as "0C/" followed by the error_12 text.
		if(ErrorCode.contentEquals("00")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_0));
		}else if(ErrorCode.contentEquals("01")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_1));
		}else if(ErrorCode.contentEquals("02")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_2));
		}else if(ErrorCode.contentEquals("03")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_3));
		}else if(ErrorCode.contentEquals("04")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_4));
		}else if(ErrorCode.contentEquals("05")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_5));
		}else if(ErrorCode.contentEquals("06")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_6));
		}else if(ErrorCode.contentEquals("07")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_7));
		}else if(ErrorCode.contentEquals("08")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_8));
		}else if(ErrorCode.contentEquals("09")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_9));
		}else if(ErrorCode.contentEquals("0A")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_10));
		}else if(ErrorCode.contentEquals("0B")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_11));
		}else if(ErrorCode.contentEquals("0C")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_12));
		}else if(ErrorCode.contentEquals("0D")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_13));
		}else if(ErrorCode.contentEquals("0E")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_14));
		}else if(ErrorCode.contentEquals("0F")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_15));
		}else if(ErrorCode.contentEquals("10")){
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode+"/"+ getResources().getString(R.string.error_16));
		}else{
			((TextView) findViewById(R.id.tv_errorCode)).setText(ErrorCode);
		}
		
		
		// The back view only finishes this screen; no result is returned to the caller.
		findViewById(R.id.deviceinfos_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
	}
}
