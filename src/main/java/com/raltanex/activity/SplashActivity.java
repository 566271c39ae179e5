/*
 * Records the strKey string resource in App.AppNameString and immediately starts WelcomeActivity,
 * without setting a layout or finishing itself. checkPermission offers a path that opens
 * WelcomeActivity only after location is granted, restarting the request through its rationale
 * Runnable.
 */
package com.raltanex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raltanex.app.App;
import com.raltanex.util.CheckPermissionWithRationaleAdapter;
import com.greendrivenew.R;
import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;

public class SplashActivity extends Activity{
	Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		// The field is static on App, so later screens in the same process see this value without
		// needing a Context.
		App.AppNameString = getResources().getString(R.string.strKey);
		startActivity(new Intent(this, WelcomeActivity.class));
	}

	private void checkPermission() {
		SoulPermission.getInstance().checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, new CheckPermissionWithRationaleAdapter("This APP obtains location permission to enable [Bluetooth] to discover avaliable devices. The APP does not save any location information", new Runnable() {
			@Override
			public void run() {
				checkPermission();
			}
		}) {
			@Override
			public void onPermissionOk(Permission permission) {
				startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
			}
		});
	}
}
