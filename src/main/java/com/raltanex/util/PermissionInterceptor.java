package com.raltanex.util;

import android.app.Activity;

import com.hjq.permissions.IPermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.PermissionFragment;

import java.util.List;

/**
 * The app's XXPermissions interceptor: it makes the plain request and lets the callback hear the
 * answer.
 */
public class PermissionInterceptor implements IPermissionInterceptor {

    @Override
    public void launchPermissionRequest(Activity activity, List<String> allPermissions, OnPermissionCallback callback) {
        PermissionFragment.request(activity, allPermissions, callback);
    }
}
