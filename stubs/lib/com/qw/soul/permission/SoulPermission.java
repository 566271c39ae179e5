// Small stand-in replacement for the SoulPermission library (com.qw.soul.permission), written for this app.
// It checks one runtime permission and, when it is missing, asks for it from the activity on top
// through a small invisible fragment that receives the answer.
package com.qw.soul.permission;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.callbcak.CheckRequestPermissionListener;

public class SoulPermission {

    private static final SoulPermission INSTANCE = new SoulPermission();
    private static final String FRAGMENT_TAG = "soul_permission_request";

    private Application application;
    private Activity topActivity;

    public static SoulPermission getInstance() {
        return INSTANCE;
    }

    /** Keeps the application and follows the activity on top (the last one created, started or resumed). */
    public static void init(Application application) {
        INSTANCE.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                INSTANCE.topActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                INSTANCE.topActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                INSTANCE.topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (INSTANCE.topActivity == activity) {
                    INSTANCE.topActivity = null;
                }
            }
        });
    }

    /** The activity on top, or null when none is alive. */
    public Activity getTopActivity() {
        return topActivity;
    }

    /**
     * Calls onPermissionOk at once when the permission is held; otherwise asks for it and reports
     * the answer. Without an activity to ask from, the permission counts as denied.
     */
    public void checkAndRequestPermission(String permission, CheckRequestPermissionListener listener) {
        if (application.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            onMainThread(() -> listener.onPermissionOk(new Permission(permission, PackageManager.PERMISSION_GRANTED)));
            return;
        }
        Activity activity = topActivity;
        if (activity == null || activity.isFinishing()) {
            onMainThread(() -> listener.onPermissionDenied(new Permission(permission, PackageManager.PERMISSION_DENIED)));
            return;
        }
        onMainThread(() -> {
            RequestFragment fragment = new RequestFragment();
            Bundle args = new Bundle();
            args.putString("permission", permission);
            fragment.setArguments(args);
            fragment.listener = listener;
            activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        });
    }

    private static void onMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** Invisible fragment that asks for one permission and hands the answer to the listener. */
    public static class RequestFragment extends Fragment {

        private static final int REQUEST_CODE = 0x50;

        CheckRequestPermissionListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment re-created by the system has no listener and asks nothing.
            if (listener != null) {
                requestPermissions(new String[]{getArguments().getString("permission")}, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || listener == null) {
                return;
            }
            String permission = getArguments().getString("permission");
            CheckRequestPermissionListener l = listener;
            listener = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                l.onPermissionOk(new Permission(permission, PackageManager.PERMISSION_GRANTED));
            } else {
                l.onPermissionDenied(new Permission(permission, PackageManager.PERMISSION_DENIED));
            }
        }
    }
}
