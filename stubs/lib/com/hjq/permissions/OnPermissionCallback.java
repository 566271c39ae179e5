// Small stand-in replacement for the XXPermissions library (com.hjq.permissions), written for this app.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** permissions: those granted; allGranted: nothing was denied. */
    void onGranted(List<String> permissions, boolean allGranted);

    /** permissions: those denied; doNotAskAgain: one of them can no longer be asked for. */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
