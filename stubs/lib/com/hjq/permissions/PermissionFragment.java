// Small stand-in replacement for the XXPermissions library (com.hjq.permissions), written for this app.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Invisible fragment that asks for permissions from its activity and reports the answer. */
public class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 0x58;

    private OnPermissionCallback callback;

    /** The plain request: adds the fragment to the activity, which asks for the permissions. */
    public static void request(Activity activity, List<String> permissions, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("permissions", new ArrayList<>(permissions));
        fragment.setArguments(args);
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, "xx_permission_request").commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment re-created by the system has no callback and asks nothing.
        if (callback != null) {
            requestPermissions(getArguments().getStringArrayList("permissions").toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        OnPermissionCallback cb = callback;
        callback = null;
        Activity activity = getActivity();
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean doNotAskAgain = false;
        List<String> answered = Arrays.asList(permissions);
        for (String permission : getArguments().getStringArrayList("permissions")) {
            int i = answered.indexOf(permission);
            if (i >= 0 && i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
                doNotAskAgain |= !activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (!granted.isEmpty()) {
            cb.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            cb.onDenied(denied, doNotAskAgain);
        }
    }
}
