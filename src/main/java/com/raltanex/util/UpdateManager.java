package com.raltanex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.greendrivenew.R;

import org.json.JSONObject;

/**
 * Asks the app's update server for the newest version ({"versionCode", "versionName", "url"})
 * and offers the download when it is newer than this one.
 */
public class UpdateManager {

    private static final String UPDATE_URL = "http://app.vendor.example:8800/app/update.json";

    private Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }

    // type 0 = the quiet start-up check (nothing said unless newer); version "0" = compare with the installed versionCode, else with this one
    public void checkUpdateInfo(int type, final String version) {
        new HttpIo(mContext, UPDATE_URL, new PhoneCallBack(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    JSONObject json = new JSONObject(msg.obj.toString());
                    int current = version.equals("0")
                            ? mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode
                            : Integer.parseInt(version);
                    if (json.getInt("versionCode") > current) {
                        showUpdateDialog(json.getString("versionName"), json.getString("url"));
                    }
                } catch (Exception e) {
                    // unreachable server or no valid answer: say nothing
                }
            }
        }));
    }

    private void showUpdateDialog(String versionName, final String url) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.Notice)
                .setMessage(mContext.getString(R.string.update_found, versionName))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }
}
