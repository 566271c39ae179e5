// Small stand-in replacement for the XXPermissions library (com.hjq.permissions), written for this app.
package com.hjq.permissions;

import android.app.Activity;

import java.util.List;

/** Set with XXPermissions.setInterceptor; it carries out each request that is not granted already. */
public interface IPermissionInterceptor {

    /** Asks for the permissions (PermissionFragment.request does the plain request) and reports to callback. */
    void launchPermissionRequest(Activity activity, List<String> allPermissions, OnPermissionCallback callback);
}
