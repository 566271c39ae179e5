/*
 * Lets the user pick a device type for the slot whose index arrives in the
 * DeviceMainActivityImageView extra. The pick is stored as eva, hub, ies, sbv or shb under
 * DeviceMainActivityImageView plus that index. The screen first reads all three slot keys and
 * hides the row of each type that any slot already holds, so a type held elsewhere is not offered
 * again. When strKey equals "zinc", only the ies row stays, the title gets a font from assets, and
 * the debug line is hidden.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;

public class DeviceMainTypeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_device_main_type);
		// DeviceMainActivity passes "0", "1" or "2" here, naming the slot the pick will be saved
		// to.
		final String ImageIndex = getIntent().getStringExtra("DeviceMainActivityImageView");
		findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceMainTypeActivity.this.finish();
			}
		});
		
		// 隐藏已绑定的装置
		final SharedPreferencesClass sp = new SharedPreferencesClass(this);
		String  s1 = sp.read_data("DeviceMainActivityImageView0");
		String  s2 = sp.read_data("DeviceMainActivityImageView1");
		String  s3 = sp.read_data("DeviceMainActivityImageView2");

	    TextView tv_debug = (TextView)findViewById(R.id.tv_debug);

	    // Debug text such as ImageView1/eva//hub, showing the target index and the three stored
	    // values.
	    tv_debug.setText("ImageView" + ImageIndex + "/" + s1 + "/" + s2 + "/" + s3);
		// The checks below can only hide rows, so in this case even the ies row disappears if ies
		// is already bound.
		if(getResources().getString(R.string.strKey).equals("zinc")) {
			//zinc: hide all device types except ies
			findViewById(R.id.RelativeLayout_eva).setVisibility(View.GONE);
			findViewById(R.id.RelativeLayout_sbv).setVisibility(View.GONE);
			findViewById(R.id.RelativeLayout_shb).setVisibility(View.GONE);
			findViewById(R.id.RelativeLayout_hub).setVisibility(View.GONE);
			Typeface font = Typeface.createFromAsset(getAssets(), "font/zinc.ttf");
			TextView tv = (TextView) findViewById(R.id.deviceinfo_title);
			tv.setTypeface(font);  
			tv_debug.setVisibility(View.GONE);

		} 
		// The comparison ignores case, unlike the exact match updateUI uses when drawing icons.
		if (s1.equalsIgnoreCase("eva") 
		  ||s2.equalsIgnoreCase("eva") 
		  || s3.equalsIgnoreCase("eva"))     
		    findViewById(R.id.RelativeLayout_eva).setVisibility(View.GONE);
		findViewById(R.id.button_eva).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceMainTypeActivity.this, MainActivity.class);
				startActivity(intent);
				// The key suffix is the slot index: index "2" saves eva under
				// DeviceMainActivityImageView2, which DeviceMainActivity reads on resume.
				sp.wirte_data("DeviceMainActivityImageView"+ImageIndex, "eva");
			}
		});
		
		if (s1.equalsIgnoreCase("hub") 
		  ||s2.equalsIgnoreCase("hub") 
		  || s3.equalsIgnoreCase("hub"))  	
		findViewById(R.id.RelativeLayout_hub).setVisibility(View.GONE);
		findViewById(R.id.button_hub).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceMainTypeActivity.this, MainActivity.class);
				startActivity(intent);
				sp.wirte_data("DeviceMainActivityImageView"+ImageIndex, "hub");
			}
		});
		
	  
		
		if (s1.equalsIgnoreCase("ies") 
		  ||s2.equalsIgnoreCase("ies") 
		  || s3.equalsIgnoreCase("ies"))   	
		findViewById(R.id.RelativeLayout_ies).setVisibility(View.GONE);
		findViewById(R.id.button_ies).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceMainTypeActivity.this, MainActivity.class);
				startActivity(intent);
				sp.wirte_data("DeviceMainActivityImageView"+ImageIndex, "ies");
			}
		});
		 
		

		if (s1.equalsIgnoreCase("sbv") 
		  ||s2.equalsIgnoreCase("sbv") 
		  || s3.equalsIgnoreCase("sbv"))   
		findViewById(R.id.RelativeLayout_sbv).setVisibility(View.GONE);
		findViewById(R.id.button_sbv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceMainTypeActivity.this, MainActivity.class);
				startActivity(intent);
				sp.wirte_data("DeviceMainActivityImageView"+ImageIndex, "sbv");
			}
		});
		
		if (s1.equalsIgnoreCase("shb") 
 		  ||s2.equalsIgnoreCase("shb") 
		  || s3.equalsIgnoreCase("shb"))   
		findViewById(R.id.RelativeLayout_shb).setVisibility(View.GONE);
		// Same pattern as the other buttons; this activity is not finished after a pick.
		findViewById(R.id.button_shb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceMainTypeActivity.this, MainActivity.class);
				startActivity(intent);
				sp.wirte_data("DeviceMainActivityImageView"+ImageIndex, "shb");
			}
		});		
		
		
	}
	
}
