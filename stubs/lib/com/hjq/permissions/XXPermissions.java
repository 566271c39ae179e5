// Small stand-in replacement for the XXPermissions library (com.hjq.permissions), written for this app.
// A request that is granted already is reported at once; any other goes to the interceptor.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class XXPermissions {

    private static IPermissionInterceptor interceptor;

    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static void setInterceptor(IPermissionInterceptor permissionInterceptor) {
        interceptor = permissionInterceptor;
    }

    /** context must be an Activity for permissions that still have to be asked for. */
    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... names) {
        for (String name : names) {
            if (!permissions.contains(name)) {
                permissions.add(name);
            }
        }
        return this;
    }

    public void request(OnPermissionCallback callback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            allGranted &= context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            callback.onGranted(new ArrayList<>(permissions), true);
        } else if (interceptor != null) {
            interceptor.launchPermissionRequest((Activity) context, new ArrayList<>(permissions), callback);
        } else {
            PermissionFragment.request((Activity) context, new ArrayList<>(permissions), callback);
        }
    }

    /** Opens the system settings page of this app, where its permissions can be granted. */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
