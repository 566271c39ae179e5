// The start: stands in for the Android system starting the app (not a test). Under Robolectric it brings up the
// stand-in vendor server and devices, lets Robolectric create App from the manifest, launches the launcher activity
// and follows the activities the app starts, as the system would, saving each shown screen (and dialog) as
// target/screens/NN-<Name>.png with its texts in NN-<Name>.txt. No clicks, no assertions.
// Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.raltanex.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    private final File screens = new File("target/screens");
    private final Set<Dialog> saved = Collections.newSetFromMap(new IdentityHashMap<>());
    private int count = 0;

    @Test
    public void start() throws Exception {
        VendorServerStandIn.start();
        SecurityManager before = System.getSecurityManager();
        try {
            System.setSecurityManager(new NoExit());
        } catch (Throwable e) {
            System.out.println("AppStart: no guard against System.exit: " + e);
        }
        try {
            screens.mkdirs();
            Arrays.stream(screens.listFiles()).forEach(File::delete);
            Application app = RuntimeEnvironment.getApplication();
            SPUtils.getInstance().put("AES_KEY", "0123456789abcdef");
            new IotScooterStandIn().install();
            new OldControllerStandIn().install();
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (next != null && count < 10) {
                Activity activity = show(next);
                if (activity instanceof TabActivity) {
                    TabHost tabHost = ((TabActivity) activity).getTabHost();
                    for (String tag : new String[] {"tab_Mall", "tab_UserCenter"}) {
                        TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tag);
                        if (spec != null) {
                            show(shadowOf(spec).getContentAsIntent());
                        }
                    }
                }
                next = nextStarted(app);
            }
        } finally {
            try {
                System.setSecurityManager(before);
            } catch (Throwable ignored) {
            }
        }
    }

    // the next started activity of this app, passing over intents for other apps (browser, settings ...)
    private Intent nextStarted(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                intent.setComponent(intent.resolveActivity(app.getPackageManager()));
            }
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                return intent;
            }
            System.out.println("AppStart: not for this app: " + intent);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Activity show(Intent intent) {
        Activity activity = null;
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, intent).setup().get();
        } catch (Throwable e) {
            System.out.println("AppStart: " + intent.getComponent() + " failed to start:");
            e.printStackTrace(System.out);
        }
        idle();
        if (activity != null) {
            save(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && saved.add(dialog)) {
                save((activity == null ? "" : activity.getClass().getSimpleName() + "-")
                        + dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
            }
        }
        return activity;
    }

    // lets the app's posts, timers and network answers (real threads) run for a few seconds
    private void idle() {
        for (int i = 0; i < 15; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(100);
            } catch (Throwable e) {
                System.out.println("AppStart: " + e);
            }
        }
    }

    private void save(String name, View view) {
        String base = String.format("%02d-%s", ++count, name);
        try {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, 1080, 1920);
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(screens, base + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (PrintWriter out = new PrintWriter(new File(screens, base + ".txt"), "UTF-8")) {
                texts(view, out);
            }
            System.out.println("AppStart: saved " + base);
        } catch (Throwable e) {
            System.out.println("AppStart: could not save " + base + ": " + e);
        }
    }

    private void texts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    // System.exit in the app would end this JVM: refuse it, allow everything else
    private static class NoExit extends SecurityManager {
        /**
         * Unlike SecurityManager's own checkExit, which throws only when the caller lacks the
         * exitVM permission, this override refuses every exit code.
         */
        @Override
        public void checkExit(int status) {
            throw new SecurityException("System.exit(" + status + ") stopped by AppStart");
        }

        /**
         * An empty body, unlike SecurityManager's checkPermission, which asks AccessController and
         * throws for a permission that is not granted; here, and in the overload below, every
         * check other than exit passes.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
