package com.raltanex.activity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.greendrivenew.R;
import com.raltanex.app.App;
import com.raltanex.bluetooth.BluetoothLeService;
import com.raltanex.host.OldControllerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the screen tests share: the main looper, shown texts, bound services, System.exit, the older panel. */
public final class Screens {

    private Screens() {
    }

    /** Runs what is due on the main looper; its clock stands still. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by ms, running what falls due. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets other threads (timers, stand-ins) run, 50 ms at a time, until the condition holds; the clock stands still. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(0, condition);
    }

    /** The same, moving the main looper's clock on by tickMs each round (0: it stands still). */
    public static void waitFor(long tickMs, BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (tickMs == 0) {
                idle();
            } else {
                idleFor(tickMs);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Creates the service and makes bindService to it deliver its binder, as the system would. */
    public static <T extends Service> T bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /** Runs an action that must call System.exit (which would end the test JVM), stops the exit and gives its status. */
    public static int exitStatusOf(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitStopped(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            action.run();
        } catch (ExitStopped exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(before);
        }
        fail("no exit");
        return -1;
    }

    private static final class ExitStopped extends SecurityException {
        final int status;

        ExitStopped(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    /** What DeviceScanActivity sends for a device advertising ffe0 (it also sets App.device_type = App.OLD_DEVICE). */
    public static Intent oldPanelIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), DevicePanelActivity.class)
                .putExtra("enfore_dfu", false)
                .putExtra("DEVICE_NAME", OldControllerStandIn.NAME)
                .putExtra("DEVICE_ADDRESS", OldControllerStandIn.MAC);
    }

    /** The older panel linked to the stand-in controller, as DeviceScanActivity opens it, once the first poll is shown. */
    public static ActivityController<DevicePanelActivity> openOldPanel(OldControllerStandIn device) {
        device.install();
        bindable(BluetoothLeService.class);
        App.device_type = App.OLD_DEVICE;
        ActivityController<DevicePanelActivity> panel = Robolectric.buildActivity(DevicePanelActivity.class,
                oldPanelIntent()).setup();
        waitFor(() -> text(panel.get(), R.id.tv_battery).equals("85%"));
        return panel;
    }
}
