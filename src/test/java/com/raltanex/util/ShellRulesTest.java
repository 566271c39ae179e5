/*
 * Checks the shell around the devices. It covers SharedPreferencesClass storage and the three
 * device slots of DeviceMainActivity, along with the type picker that hides types already placed.
 * It also covers the language choice that LanguageUtils saves and that every new activity applies,
 * and UpdateManager staying silent when the app is up to date or the server cannot be reached. The
 * slot and language tests set their state by writing preferences before an activity is built. The
 * update test changes the installed versionCode through the package manager shadow.
 */
package com.raltanex.util;

import static com.raltanex.activity.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.view.View;

import com.greendrivenew.R;
import com.raltanex.activity.DeviceMainActivity;
import com.raltanex.activity.DeviceMainTypeActivity;
import com.raltanex.activity.DeviceSettingActivity;
import com.raltanex.activity.DeviceSettingNewActivity;
import com.raltanex.activity.UserMainSetting;
import com.raltanex.host.VendorServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesGiveEmptyForAMissingKeyAndKeepWhatIsWritten() {
        // screens create it in field initializers, before their context is attached
        Robolectric.buildActivity(DeviceSettingActivity.class);
        // Building without setup only constructs each activity, which is enough for its field
        // initializers to run; the test fails if either construction throws.
        Robolectric.buildActivity(DeviceSettingNewActivity.class);

        // A key that was never written reads back as empty text, not as null.
        assertEquals("", new SharedPreferencesClass(app).read_data("SpeedUnit"));
        // Each read goes through a new SharedPreferencesClass, so the value has to come from the
        // stored preferences rather than from one object's memory.
        new SharedPreferencesClass(app).wirte_data("SpeedUnit", "KM");
        assertEquals("KM", new SharedPreferencesClass(app).read_data("SpeedUnit"));
    }

    @Test
    public void slotTypesShowTheirIconsAndOtherValuesThePlaceholder() {
        // Matching of slot types is case-sensitive: EVA in the third slot is not eva, so that slot
        // shows its placeholder instead of an icon.
        DeviceMainActivity main = slots("eva", "sbv", "EVA");
        assertSlot(main, R.id.image_one, R.id.device_image1, "device_icon_evaxxx");
        assertSlot(main, R.id.image_two, R.id.device_image2, "device_icon_sbvxxx");
        assertSlot(main, R.id.image_three, R.id.device_image3, null);

        main = slots("hub", "ies", "shb");
        assertSlot(main, R.id.image_one, R.id.device_image1, "device_icon_hubxxx");
        assertSlot(main, R.id.image_two, R.id.device_image2, "device_icon_iesxxx");
        assertSlot(main, R.id.image_three, R.id.device_image3, "device_icon_shbxxx");

        // the picker offers only the types no slot holds
        Activity type = Robolectric.buildActivity(DeviceMainTypeActivity.class).setup().get();
        assertEquals(View.GONE, type.findViewById(R.id.RelativeLayout_hub).getVisibility());
        assertEquals(View.GONE, type.findViewById(R.id.RelativeLayout_ies).getVisibility());
        assertEquals(View.GONE, type.findViewById(R.id.RelativeLayout_shb).getVisibility());
        assertEquals(View.VISIBLE, type.findViewById(R.id.RelativeLayout_eva).getVisibility());
        assertEquals(View.VISIBLE, type.findViewById(R.id.RelativeLayout_sbv).getVisibility());
    }

    @Test
    public void localeChoiceIsSavedAndEmptyOrNullMeansTheSystems() {
        // Read from the system resources rather than the app's, so the changes the app makes to
        // its own locale below leave this value alone.
        Locale system = Resources.getSystem().getConfiguration().locale;
        SharedPreferencesClass sp = new SharedPreferencesClass(app);

        // The language and country codes are stored under a name, CHINESE, and the locale is
        // applied to the application's own resources at once.
        LanguageUtils.changeLanguage(app, "zh", "ZH");
        assertEquals("CHINESE", sp.read_data("LanguageLocale"));
        assertEquals(new Locale("zh", "ZH"), LanguageUtils.getAppLocale(app));
        assertEquals(new Locale("zh", "ZH"), app.getResources().getConfiguration().getLocales().get(0));

        LanguageUtils.changeLanguage(app, "", "");
        assertEquals("", sp.read_data("LanguageLocale"));
        assertEquals(system, LanguageUtils.getAppLocale(app));
        assertEquals(system, app.getResources().getConfiguration().getLocales().get(0));

        LanguageUtils.changeLanguage(app, "de", "DE");
        // A German choice is made first so that null has a saved value to clear; null then acts as
        // empty does.
        LanguageUtils.changeLanguage(app, null, null);
        assertEquals("", sp.read_data("LanguageLocale"));
        assertEquals(system, app.getResources().getConfiguration().getLocales().get(0));

        // a saved choice reaches each activity as it is created
        sp.wirte_data("LanguageLocale", "SWEDISH");
        Activity created = Robolectric.buildActivity(UserMainSetting.class).setup().get();
        assertEquals(new Locale("sv", "SV"), created.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void updateCheckSaysNothingWhenUpToDateOrUnreachable() throws Exception {
        VendorServerStandIn server = VendorServerStandIn.start();
        // Robolectric's mutable package info sets the versionCode that the app reads as installed;
        // 2 is the up-to-date case.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        new UpdateManager(app).checkUpdateInfo(0, "0");
        settle();
        // getLatestAlertDialog is null only if no AlertDialog at all has been shown during this
        // test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1;
        server.stop();
        // The finally starts the server again even if the check fails, so that later tests in this
        // JVM still find it running.
        try {
            new UpdateManager(app).checkUpdateInfo(0, "0");
            settle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            VendorServerStandIn.start();
        }
    }

    /**
     * Writes the three slot preferences (keys ending in 0 to 2), then builds and sets up
     * DeviceMainActivity so that it reads them while it is created.
     */
    private DeviceMainActivity slots(String one, String two, String three) {
        SharedPreferencesClass sp = new SharedPreferencesClass(app);
        sp.wirte_data("DeviceMainActivityImageView0", one);
        sp.wirte_data("DeviceMainActivityImageView1", two);
        sp.wirte_data("DeviceMainActivityImageView2", three);
        return Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
    }

    /**
     * A slot with an icon must be visible with its placeholder invisible, and a null icon expects
     * the reverse. The icon is identified by drawing the slot onto a canvas, whose Robolectric
     * shadow keeps a text description of what was drawn, including the icon's resource name.
     */
    private static void assertSlot(Activity main, int slotId, int placeholderId, String icon) {
        View slot = main.findViewById(slotId);
        assertEquals(icon == null ? View.INVISIBLE : View.VISIBLE, slot.getVisibility());
        assertEquals(icon == null ? View.VISIBLE : View.INVISIBLE, main.findViewById(placeholderId).getVisibility());
        if (icon != null) {
            Canvas canvas = new Canvas();
            slot.draw(canvas);
            assertTrue(shadowOf(canvas).getDescription().contains(icon));
        }
    }

    // the answer (or the failure) comes on another thread: give it time, then run what it posted
    private static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms allow about one second in all; an answer slower than that would
        // post its dialog after the assertion and go unseen.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
