// Small stand-in replacement for the SoulPermission library (com.qw.soul.permission), written for this app.
package com.qw.soul.permission.bean;

import android.content.pm.PackageManager;

/** One permission and the answer for it (PackageManager.PERMISSION_GRANTED or _DENIED). */
public class Permission {

    public final String permissionName;
    public final int grantResult;

    public Permission(String permissionName, int grantResult) {
        this.permissionName = permissionName;
        this.grantResult = grantResult;
    }

    public boolean isGranted() {
        return grantResult == PackageManager.PERMISSION_GRANTED;
    }
}
