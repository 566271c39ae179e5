/*
 * Hosts two tabs, each running a child activity (DeviceMainActivity first, UserMainActivity
 * second), and switches between them from a RadioGroup whose button ids onCheckedChanged maps to
 * tab tags. onCreate also restyles the tab bar for one strKey value and, for another strKey value,
 * runs an update check while the App first-run flag is set. A chained permission flow asks for
 * location, then Bluetooth, and configures the shared BleManager instance only after both are
 * granted.
 */
package com.raltanex.activity;

import android.Manifest;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.clj.fastble.BleManager;
import com.raltanex.app.App;
import com.raltanex.util.CheckPermissionWithRationaleAdapter;
import com.raltanex.util.UpdateManager;
import com.greendrivenew.R;
import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;

public class MainActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnTouchListener {

	private TabHost tabHost;

	private static final String RadioButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_tab);

		tabHost = getTabHost();
		Intent intent_home = new Intent().setClass(this, DeviceMainActivity.class);
		// The tag given here is what onCheckedChanged passes to setCurrentTabByTag, so the two
		// must stay identical.
		tabHost.addTab(tabHost.newTabSpec("tab_Mall").setIndicator("tab_Mall")
				.setContent(intent_home));

		Intent intent_info = new Intent().setClass(this, UserMainActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tab_UserCenter").setIndicator("tab_UserCenter")
				.setContent(intent_info));
		RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.main_tab_group);
		
		// Only for this strKey value does the bar get a green background, the bundled font in bold
		// and fixed English labels; other values keep the layout's defaults.
		if(getResources().getString(R.string.strKey).equals("zinc")) {
			radioGroup.setBackgroundColor(getResources().getColor(R.color.item_green));
			Typeface fontFace = Typeface.createFromAsset(getAssets(), "font/zinc.ttf");
			RadioButton RadioButton_Mall = (RadioButton) findViewById(R.id.RadioButton_Mall);
			RadioButton_Mall.setTypeface(fontFace, Typeface.BOLD);
			RadioButton_Mall.setText("DEVICE");
			RadioButton RadioButton_UserCenter = (RadioButton) findViewById(R.id.RadioButton_UserCenter);
			RadioButton_UserCenter.setTypeface(fontFace, Typeface.BOLD);
			RadioButton_UserCenter.setText("PROFILE");
		}
		radioGroup.setOnCheckedChangeListener(this);

		tabHost.setCurrentTab(0);
		// Clearing the static flag before the check means a recreated MainActivity in the same
		// process does not ask for an update again.
		if(App.first_run_flag){
			App.first_run_flag = false;
			if(getResources().getString(R.string.strKey).equals("raltanex")) {
				UpdateManager updateManager = new UpdateManager(MainActivity.this);
				updateManager.checkUpdateInfo(0, "0");
			}
		}
	}

	/**
	 * Each step's rationale Runnable calls the same method again, restarting that request; a
	 * location grant moves on to checkBluetoothPermission, whose grant calls init.
	 */
	private void checkPermission() {
		SoulPermission.getInstance().checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, new CheckPermissionWithRationaleAdapter("This APP obtains location permission to enable [Bluetooth] to discover avaliable devices. The APP does not save any location information", new Runnable() {
			@Override
			public void run() {
				checkPermission();
			}
		}) {
			@Override
			public void onPermissionOk(Permission permission) {
				checkBluetoothPermission();
			}
		});
	}

	private void checkBluetoothPermission() {
		SoulPermission.getInstance().checkAndRequestPermission(Manifest.permission.BLUETOOTH, new CheckPermissionWithRationaleAdapter("This APP obtains Bluetooth permission to enable [Bluetooth] to discover avaliable devices", new Runnable() {
			@Override
			public void run() {
				checkBluetoothPermission();
			}
		}) {
			@Override
			public void onPermissionOk(Permission permission) {
				init();
			}
		});
	}
	
	/**
	 * Initialises BleManager with the Application context, then sets logging, one reconnect
	 * attempt after 5000 ms, 20-byte split writes and a 5000 ms operation timeout.
	 */
	private void init() {
		BleManager.getInstance().init(getApplication());
		BleManager.getInstance().enableLog(true)
				.setReConnectCount(1, 5000)
				.setSplitWriteNum(20)
				.setOperateTimeout(5000);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Unknown ids fall to default and leave the current tab unchanged.
		switch (checkedId) {
		case R.id.RadioButton_Mall:
			tabHost.setCurrentTabByTag("tab_Mall");
			break;
		case R.id.RadioButton_UserCenter:
			tabHost.setCurrentTabByTag("tab_UserCenter");
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return false;
	}

}
