// Small stand-in replacement for the SoulPermission library (com.qw.soul.permission), written for this app.
package com.qw.soul.permission.callbcak;

import com.qw.soul.permission.bean.Permission;

/** The answer to SoulPermission.checkAndRequestPermission, given on the main thread. */
public interface CheckRequestPermissionListener {

    void onPermissionOk(Permission permission);

    void onPermissionDenied(Permission permission);
}
