/*
 * Lets the user pick miles or kilometres and stores the choice under the "SpeedUnit" preference
 * key as "Meiles" or "KM". The saved value is read first to set the initial radio button, and the
 * change listener is attached afterwards.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;

public class UserMainSettingKm extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_main_setting_km);
		// For one strKey value the title uses the bundled font in bold with fixed English text.
		if(getResources().getString(R.string.strKey).equals("zinc")) {
			Typeface fontFace = Typeface.createFromAsset(getAssets(), "font/zinc.ttf");
			TextView deviceinfos_title = (TextView) findViewById(R.id.deviceinfos_title);
			deviceinfos_title.setTypeface(fontFace, Typeface.BOLD);
			deviceinfos_title.setText("DISTANCE");
		}
		RadioGroup radio_group_type = ((RadioGroup) findViewById(R.id.radioGroupUnit));
		final RadioButton RadioButtonMeiles = (RadioButton) findViewById(R.id.RadioButtonMeiles);
		final RadioButton RadioButtonKM = (RadioButton) findViewById(R.id.RadioButtonKM);
		final SharedPreferencesClass sp= new SharedPreferencesClass(this);
		String	sSpeedUnitStr=sp.read_data("SpeedUnit");
		// Matching ignores case; any other stored value leaves the layout's initial selection as
		// it is.
		if (sSpeedUnitStr.equalsIgnoreCase("Meiles")) {
			RadioButtonMeiles.setChecked(true);
		}
		// Attaching the listener after the initial setChecked keeps that restore from writing the
		// preference back; each later tap writes immediately, with no separate save step.
		radio_group_type
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

                       if (checkedId == RadioButtonMeiles.getId()) {
					       sp.wirte_data("SpeedUnit", "Meiles");
				       } else if (checkedId == RadioButtonKM.getId()) {
					      sp.wirte_data("SpeedUnit", "KM");
				       }

					}
				});
		findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
