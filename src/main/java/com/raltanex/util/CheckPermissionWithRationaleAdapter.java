/*
 * Subclasses supply onPermissionOk. This class handles only the denied path, turning a refusal
 * into a dialog whose confirm button calls back into the caller's retry logic.
 */
package com.raltanex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.callbcak.CheckRequestPermissionListener;

/**
 * Listener for SoulPermission.checkAndRequestPermission: callers give onPermissionOk. A denial
 * shows rationaleMessage on the activity on top; its OK button runs retryRunnable (which asks
 * again), Cancel drops the request.
 */
public abstract class CheckPermissionWithRationaleAdapter implements CheckRequestPermissionListener {

    /**
     * Both are fixed at construction and reused for every denial.
     */
    private String rationaleMessage;
    private Runnable retryRunnable;

    public CheckPermissionWithRationaleAdapter(String rationaleMessage, Runnable retryRunnable) {
        this.rationaleMessage = rationaleMessage;
        this.retryRunnable = retryRunnable;
    }

    @Override
    public void onPermissionDenied(Permission permission) {
        // Without a top activity there is nowhere to show the dialog, so the denial is dropped
        // without any message.
        Activity activity = SoulPermission.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(rationaleMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs from the dialog button on the main thread; the runnable decides
                        // whether and how to ask again.
                        retryRunnable.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }
}
