package com.raltanex.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.raltanex.dialog.PolicyDialog;
import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Util;

/**
 * Shows the privacy policy until it is accepted, then goes on to MainActivity.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (new SharedPreferencesClass(this).read_data("PolicyIsRead").equals("Yes")) {
			toMain();
			return;
		}
		PolicyDialog policyDialog = new PolicyDialog(this);
		// Confirm stores PolicyIsRead = Yes (only with its box ticked) before it calls this.
		policyDialog.setConfirmClickListener(new PolicyDialog.onConfirmClickListener() {
			@Override
			public void onConfirm() {
				if (Util.xh_pDialog != null) {
					Util.xh_pDialog.dismiss();
				}
				toMain();
			}
		});
		// Back without accepting leaves.
		policyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		policyDialog.show();
	}

	private void toMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
