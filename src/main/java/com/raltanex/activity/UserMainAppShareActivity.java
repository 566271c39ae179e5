/*
 * Shows a shared web page in a full-screen WebView, choosing the Chinese page when the app
 * locale's language is "zh" and the default page otherwise. A progress dialog held in
 * Util.xh_pDialog is shown before loading and dismissed from the WebViewClient once a page
 * finishes.
 */
package com.raltanex.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltanex.util.LanguageUtils;
import com.raltanex.util.Util;
import com.greendrivenew.R;

public class UserMainAppShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_main_app_share);
		findViewById(R.id.deviceinfos_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String url = "";
		if(LanguageUtils.getAppLocale(this).getLanguage().equals("zh")){   //Chinese
			url = "http://app.vendor.example:8800/app/indexCN.php";
		}else{
			url = "http://app.vendor.example:8800/app/index.php";
		}
		
		WebView webview = (WebView) findViewById(R.id.webview);
		Context mContext =  this;
		Util.showprogressdialog(mContext, "loading..", true, false); 
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);
		webview.setWebViewClient(new WebViewClient(){  
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url){  
            	view.loadUrl(url);
            return true;
            }  
            public void onPageFinished(WebView view, String url) {  
                // onPageFinished can run once for each loaded page, so the dismiss is guarded by
                // the null check on the shared field.
                if (Util.xh_pDialog != null) {
					Util.xh_pDialog.dismiss();
				}
            }  
        });  
	}
}
