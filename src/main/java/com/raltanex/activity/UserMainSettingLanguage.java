/*
 * Lets the user choose the app language, storing the choice under the "LanguageLocale" preference
 * key and applying it through LanguageUtils. The stored name selects the initial radio button. The
 * change listener, attached after that, writes the new name, calls toSetLanguage with a matching
 * index, then restarts the app from SplashActivity and ends the current process.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.raltanex.util.LanguageUtils;
import com.raltanex.util.SharedPreferencesClass;
import com.greendrivenew.R;

public class UserMainSettingLanguage extends Activity {
	Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_main_setting_language);
		findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RadioGroup radio_group_type = ((RadioGroup) findViewById(R.id.radioGroupLanguage));
		final RadioButton RadioButtonEnglish = (RadioButton) findViewById(R.id.RadioButtonEnglish);
		final RadioButton RadioButtonChinese = (RadioButton) findViewById(R.id.RadioButtonChinese);
		final RadioButton RadioButtonNorway = (RadioButton) findViewById(R.id.RadioButtonNorway);
		final RadioButton RadioButtonGermen = (RadioButton) findViewById(R.id.RadioButtonGermen);
		RadioButton RadioButtonDefault = (RadioButton) findViewById(R.id.RadioButtonDefault);
		final RadioButton RadioButtonArabic = (RadioButton) findViewById(R.id.RadioButtonArabic);
		final RadioButton RadioButtonSwedish = (RadioButton) findViewById(R.id.RadioButtonSwedish);

		// For this strKey value the Norway, Chinese, Arabic and Swedish buttons are hidden.
		if(getResources().getString(R.string.strKey).equals("efox")) {
			RadioButtonNorway.setVisibility(View.GONE);
			RadioButtonChinese.setVisibility(View.GONE);
			RadioButtonArabic.setVisibility(View.GONE);
			RadioButtonSwedish.setVisibility(View.GONE);
		}
		
		final SharedPreferencesClass sp= new SharedPreferencesClass(this);
		String LanguageLocaleStr=sp.read_data("LanguageLocale");
		
		// The stored names must match those the listener below writes; an empty or unrecognised
		// value selects RadioButtonDefault.
		if(LanguageLocaleStr.equals("CHINESE")){    //Chinese
			RadioButtonChinese.setChecked(true);
		}else if(LanguageLocaleStr.equals("ENGLISH")){  //English
			RadioButtonEnglish.setChecked(true);
		}else if(LanguageLocaleStr.equals("NORWAY")){  //Norway
		    RadioButtonNorway.setChecked(true);
	    }else if(LanguageLocaleStr.equals("GERMEN")){  //Germen
	    	RadioButtonGermen.setChecked(true);
        }else if(LanguageLocaleStr.equals("ARABIC")){  //Arabic
            RadioButtonArabic.setChecked(true);
        }else if(LanguageLocaleStr.equals("SWEDISH")){  //Swedish
            RadioButtonSwedish.setChecked(true);
        }else{
			RadioButtonDefault.setChecked(true);
		}
		// Registered after the initial setChecked, so opening the screen does not trigger a write
		// or a restart.
		radio_group_type
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
                				if (checkedId == RadioButtonEnglish.getId()) {
						   sp.wirte_data("LanguageLocale", "ENGLISH");
									toSetLanguage(2);
					       		} else if (checkedId == RadioButtonChinese.getId()) {
						   sp.wirte_data("LanguageLocale", "CHINESE");
									toSetLanguage(1);
						}else if (checkedId == RadioButtonNorway.getId()) {
							   sp.wirte_data("LanguageLocale", "NORWAY");
										toSetLanguage(3);
						}else if (checkedId == RadioButtonGermen.getId()) {
									   sp.wirte_data("LanguageLocale", "GERMEN");
											toSetLanguage(4);
						}else if (checkedId == RadioButtonArabic.getId()) {
                                        sp.wirte_data("LanguageLocale", "ARABIC");
                                        toSetLanguage(5);
                        }else if (checkedId == RadioButtonSwedish.getId()) {
                                        sp.wirte_data("LanguageLocale", "SWEDISH");
                                        toSetLanguage(6);
                        }else{
							   sp.wirte_data("LanguageLocale", "");
							toSetLanguage(0);
						}
						// The 500 ms pause runs on the UI thread before the restart; an
						// interruption is swallowed and the restart still follows.
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						// Restart the app from the splash screen so the new locale is applied
						Intent intent_home = new Intent(UserMainSettingLanguage.this, SplashActivity.class);
						intent_home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent_home);
						// Exiting the process after starting the cleared task means the app's
						// static fields, such as App.first_run_flag, are initialised again in the
						// new process.
						System.exit(0);
					}
				});
	}
	/**
	 * Maps an index to a language and region pair: for example, 4 from the Germen button becomes
	 * changeLanguage(this, "de", "DE"), and 2 becomes "en", "US".
	 */
	private void toSetLanguage(int i){
		 // Index 0 calls changeLanguage twice, first with empty strings and then with nulls, using
		 // the context field set in onCreate.
		 if(i==0){
		   LanguageUtils.changeLanguage(context, "", "");
		   
		   LanguageUtils.changeLanguage(context, null, null);
		 }else if(i==1){
			 LanguageUtils.changeLanguage(this, "zh", "ZH");
		 }else if(i==2){
			 LanguageUtils.changeLanguage(this, "en", "US");
		 }else if(i==3){
			 LanguageUtils.changeLanguage(this, "nn", "NN");
		 }else if(i==4){
			 LanguageUtils.changeLanguage(this, "de", "DE");
		 }else if(i==5){
                         LanguageUtils.changeLanguage(this, "ar", "AR");
                        }else if(i==6){
                         LanguageUtils.changeLanguage(this, "sv", "SV");
                        }else{
			LanguageUtils.changeLanguage(this, "en", "US");
		}
	}
}
