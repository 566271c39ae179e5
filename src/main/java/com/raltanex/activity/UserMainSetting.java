/*
 * Settings menu screen: the language row opens UserMainSettingLanguage, the distance row opens
 * UserMainSettingKm, and the back control finishes this activity.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.greendrivenew.R;

public class UserMainSetting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_main_setting);
		findViewById(R.id.LinearLayout_Language).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both child screens are started on top of this one, so finishing either of them
				// returns here.
				Intent intent_map = new Intent(UserMainSetting.this, UserMainSettingLanguage.class);
				startActivity(intent_map);
			}
		});
		findViewById(R.id.LinearLayout_km).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent_map = new Intent(UserMainSetting.this, UserMainSettingKm.class);
				startActivity(intent_map);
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
