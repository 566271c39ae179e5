/*
 * A profile page with two rows. The settings row opens UserMainSetting and the share row opens
 * UserMainAppShareActivity. Each starts a new screen on top, so this page stays beneath it.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.greendrivenew.R;

/**
 * The profile tab: settings and the share page.
 */
public class UserMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_main);
		findViewById(R.id.LinearLayout_setting).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserMainActivity.this, UserMainSetting.class));
			}
		});
		findViewById(R.id.LinearLayout_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserMainActivity.this, UserMainAppShareActivity.class));
			}
		});
	}
}
