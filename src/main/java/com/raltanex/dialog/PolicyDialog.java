/*
 * Shows a full-screen policy page in a WebView, with a checkbox and a confirm button that records
 * acceptance. init runs from the constructor: it shows a progress dialog through Util, starts
 * loading the page, and dismisses that progress dialog through Util.xh_pDialog when the page
 * finishes. Confirm does nothing until the box is checked. Then it stores PolicyIsRead as Yes,
 * calls the listener and closes the dialog.
 */
package com.raltanex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raltanex.util.SharedPreferencesClass;
import com.raltanex.util.Util;
import com.greendrivenew.R;

import java.util.Objects;

public class PolicyDialog extends Dialog {

    private Context context;

    private onConfirmClickListener confirmClickListener;

    public void setConfirmClickListener(onConfirmClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }

    public PolicyDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        setContentView(R.layout.dailog_policy);
        // getWindow is null-checked here, and the next line relies on that check.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_fastwheel));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Touches outside the dialog do not close it, so the page is left through confirm or by
        // cancelling.
        setCanceledOnTouchOutside(false);
        WebView policy_webview = (WebView) findViewById(R.id.policy_webview);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_policy);
        // Shown before loading starts; onPageFinished is the only place here that hides it.
        Util.showprogressdialog(context,"loading..",true,false);
        policy_webview.getSettings().setJavaScriptEnabled(true);
        policy_webview.loadUrl("http://app.vendor.example:8800/policy/app-policy.html");
        policy_webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loads every followed link in this same WebView and returns true, so links do not
                // open in an outside browser.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress dialog is held statically in Util, and the null check covers the
                // case where it was never created.
                if (Util.xh_pDialog != null) {
                    Util.xh_pDialog.dismiss();
                }
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            }
        });
        Button policy_confirm = (Button) findViewById(R.id.policy_confirm);
        policy_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // An unchecked box makes the click do nothing and leaves the dialog open.
                    if (checkBox.isChecked()) {
                        // The flag is written before the listener is notified. An exception from
                        // the write or from the listener is caught silently, which skips dismiss
                        // and leaves the dialog open.
                        new SharedPreferencesClass(context).wirte_data("PolicyIsRead", "Yes");
                        if (confirmClickListener != null) {
                            confirmClickListener.onConfirm();
                        }
                        dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    private String getString(int id) {
        return context.getResources().getString(id);
    }


    public interface onConfirmClickListener {
        void onConfirm();
    }


}
