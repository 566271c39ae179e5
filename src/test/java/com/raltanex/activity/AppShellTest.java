/*
 * Robolectric tests that walk the app shell. They cover the welcome policy, the main tabs and
 * profile links, choosing, tapping and swiping away a device slot, double-back exit, the unit and
 * language settings, the share page and the start-up update offer. The helpers read state the
 * tests share: next pops the application's queue of started activities, so each check takes the
 * intent the previous click made, and pref reads the preferences file the screens write.
 * App.first_run_flag is static, so each test that builds MainActivity sets it.
 */
package com.raltanex.activity;

import static com.raltanex.activity.Screens.idle;
import static com.raltanex.activity.Screens.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.greendrivenew.R;
import com.pelvivo.view.MyImageView;
import com.raltanex.app.App;
import com.raltanex.dialog.PolicyDialog;
import com.raltanex.host.VendorServerStandIn;
import com.raltanex.util.LanguageUtils;
import com.raltanex.util.SharedPreferencesClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void welcomeShowsPolicyUntilAcceptedThenGoesToMain() {
        // The splash screen should start WelcomeActivity; that intent is kept to rebuild the
        // welcome screen later.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent welcome = next();
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy instanceof PolicyDialog);

        // Confirming without ticking the checkbox starts nothing and leaves PolicyIsRead
        // unwritten, which read_data reports as "".
        policy.findViewById(R.id.policy_confirm).performClick();
        assertNull(next());
        assertEquals("", pref("PolicyIsRead"));

        // Ticking and then confirming stores Yes, starts MainActivity and dismisses the dialog.
        policy.findViewById(R.id.checkBox_policy).performClick();
        policy.findViewById(R.id.policy_confirm).performClick();
        assertEquals("Yes", pref("PolicyIsRead"));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(policy.isShowing());

        // A second visit with Yes stored goes straight on without a new dialog, so the latest
        // dialog is still the first one.
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertSame(policy, ShadowDialog.getLatestDialog());
    }

    @Test
    public void mainTabsSwitchAndProfileOpensSettingsAndShare() {
        // Set false here, while the update test sets it true to get the start-up check.
        App.first_run_flag = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = main.getTabHost();
        // Tab contents are checked through each spec's intent, without launching the tab screens.
        assertEquals(DeviceMainActivity.class.getName(),
                shadowOf(shadowOf(tabs).getSpecByTag("tab_Mall")).getContentAsIntent().getComponent().getClassName());
        Intent profile = shadowOf(shadowOf(tabs).getSpecByTag("tab_UserCenter")).getContentAsIntent();
        assertEquals(UserMainActivity.class.getName(), profile.getComponent().getClassName());
        // Each radio button selects the tab with the matching tag.
        main.findViewById(R.id.RadioButton_UserCenter).performClick();
        assertEquals("tab_UserCenter", tabs.getCurrentTabTag());
        main.findViewById(R.id.RadioButton_Mall).performClick();
        assertEquals("tab_Mall", tabs.getCurrentTabTag());

        // The profile tab's own intent builds the user screen, whose rows start the settings and
        // share screens.
        UserMainActivity user = Robolectric.buildActivity(UserMainActivity.class, profile).setup().get();
        user.findViewById(R.id.LinearLayout_setting).performClick();
        assertEquals(UserMainSetting.class.getName(), next().getComponent().getClassName());
        user.findViewById(R.id.LinearLayout_share).performClick();
        assertEquals(UserMainAppShareActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void deviceSlotIsChosenTappedSwipedAwayAndTwoBacksLeave() {
        ActivityController<DeviceMainActivity> controller = Robolectric.buildActivity(DeviceMainActivity.class).setup();
        DeviceMainActivity main = controller.get();
        // the three slots stand whole inside the screen's width
        int width = main.getWindow().getDecorView().getWidth();
        for (int id : new int[]{R.id.relate_device_one, R.id.relate_device_two, R.id.relate_device_three}) {
            View box = main.findViewById(id);
            int[] at = new int[2];
            box.getLocationInWindow(at);
            // A slot that starts left of zero or ends past the right edge fails, even if only
            // partly out.
            assertTrue(at[0] >= 0 && at[0] + box.getWidth() <= width);
        }
        MyImageView slot = main.findViewById(R.id.image_two);
        View empty = main.findViewById(R.id.device_image2);
        // Before a device is chosen, the image is hidden and the empty box takes taps.
        assertEquals(View.INVISIBLE, slot.getVisibility());

        empty.performClick();
        Intent pick = next();
        assertEquals(DeviceMainTypeActivity.class.getName(), pick.getComponent().getClassName());
        // Choosing hub returns to MainActivity and stores hub under DeviceMainActivityImageView1.
        Robolectric.buildActivity(DeviceMainTypeActivity.class, pick).setup().get()
                .findViewById(R.id.button_hub).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("hub", pref("DeviceMainActivityImageView1"));
        // After pause and resume the screen reflects the stored choice, swapping the empty box for
        // the image.
        controller.pause().resume();
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals(View.INVISIBLE, empty.getVisibility());
        // The shadow canvas description names what was drawn, so the hub icon must be the one
        // painted.
        assertTrue(drawn(slot).contains("device_icon_hubxxx"));

        int h = slot.getHeight();
        assertTrue(h > 0);
        // a tap low on the slot is a tap, not a swipe
        touch(slot, MotionEvent.ACTION_DOWN, h - 1);
        touch(slot, MotionEvent.ACTION_UP, h - 1);
        // A tap on a filled slot opens the scan screen.
        assertEquals(DeviceScanActivity.class.getName(), next().getComponent().getClassName());

        // Down at y = h, then a move to 0, is an upward drag of the slot's full height; it clears
        // the stored choice and brings back the empty box.
        touch(slot, MotionEvent.ACTION_DOWN, h);
        touch(slot, MotionEvent.ACTION_MOVE, 0);
        touch(slot, MotionEvent.ACTION_UP, 0);
        assertEquals("", pref("DeviceMainActivityImageView1"));
        assertEquals(View.INVISIBLE, slot.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The first back only shows the exit toast.
        back(main);
        assertEquals(app.getString(R.string.Exit_APP_at_one_time), ShadowToast.getTextOfLatestToast());
        // After 3000 ms the first back no longer counts, so this back shows a second toast instead
        // of leaving.
        idleFor(3000);
        back(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(next());
        // A third back, soon after the second, leaves: the started intent has the home category.
        // It runs inside Screens.exitStatusOf, as the restarting language choices do.
        Screens.exitStatusOf(() -> back(main));
        assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void settingsOpenUnitAndLanguageAndTheLanguageIsApplied() {
        // Each settings row starts its sub-screen, and the test builds those screens from the
        // intents.
        UserMainSetting setting = Robolectric.buildActivity(UserMainSetting.class).setup().get();
        setting.findViewById(R.id.LinearLayout_km).performClick();
        Intent km = next();
        assertEquals(UserMainSettingKm.class.getName(), km.getComponent().getClassName());
        Robolectric.buildActivity(UserMainSettingKm.class, km).setup().get()
                .findViewById(R.id.RadioButtonMeiles).performClick();
        assertEquals("Meiles", pref("SpeedUnit"));

        setting.findViewById(R.id.LinearLayout_Language).performClick();
        Intent lang = next();
        assertEquals(UserMainSettingLanguage.class.getName(), lang.getComponent().getClassName());
        // With no language stored, Default starts checked.
        assertTrue(((RadioButton) Robolectric.buildActivity(UserMainSettingLanguage.class, lang).setup().get()
                .findViewById(R.id.RadioButtonDefault)).isChecked());
        // each choice restarts the app, whose screens then speak that language
        App.first_run_flag = false;
        // Each row holds the button, the value stored under LanguageLocale, the locale language
        // expected afterwards and the device tab title in that language.
        Object[][] choices = {{R.id.RadioButtonChinese, "CHINESE", "zh", "设备"},
                {R.id.RadioButtonNorway, "NORWAY", "nn", "Einingar"}, {R.id.RadioButtonGermen, "GERMEN", "de", "Geräte"},
                {R.id.RadioButtonArabic, "ARABIC", "ar", "الأجهزة"}, {R.id.RadioButtonSwedish, "SWEDISH", "sv", "Enheter"}};
        for (Object[] choice : choices) {
            UserMainSettingLanguage language = Robolectric.buildActivity(UserMainSettingLanguage.class, lang).setup().get();
            // The choice stores its value, switches the screen's locale and starts SplashActivity.
            Screens.exitStatusOf(() -> language.findViewById((Integer) choice[0]).performClick());
            assertEquals(choice[1], pref("LanguageLocale"));
            assertEquals(choice[2], language.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
            // A MainActivity built after the choice must show the tab title in the new language.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(choice[3], ((RadioButton) main.findViewById(R.id.RadioButton_Mall)).getText().toString());
        }
    }

    @Test
    public void sharePageFollowsTheAppLanguage() {
        // With the default locale the share screen loads the index page; after switching to zh it
        // loads the CN page.
        assertEquals("http://app.vendor.example:8800/app/index.php", sharePage());
        LanguageUtils.changeLanguage(app, "zh", "ZH");
        assertEquals("http://app.vendor.example:8800/app/indexCN.php", sharePage());
    }

    @Test
    public void firstStartOffersTheNewerVersionForDownload() throws Exception {
        // Starts the server that answers the update request and serves the download.
        VendorServerStandIn.start();
        App.first_run_flag = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = null;
        // Polls up to 100 times with 50 ms sleeps (about 5 s), draining the main looper each time,
        // because the reply arrives off the main thread and reaches the dialog only through a
        // Handler message.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        // the server's versionCode 2 is above the app's own
        assertEquals(1, app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        // The message carries the server's versionName 1.1.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));
        // OK starts ACTION_VIEW on the server's url, and the test then fetches that url to check
        // the file answers 200.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = next();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://app.vendor.example:8800/app/app.apk", download.getDataString());
        HttpURLConnection apk = (HttpURLConnection) new URL(download.getDataString()).openConnection();
        assertEquals(200, apk.getResponseCode());
    }

    private String sharePage() {
        UserMainAppShareActivity share = Robolectric.buildActivity(UserMainAppShareActivity.class).setup().get();
        return shadowOf((WebView) share.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Pops the oldest activity start the application recorded, or null if none is left.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns "" for keys never written, as read_data does.
     */
    private String pref(String key) {
        return new SharedPreferencesClass(app).read_data(key);
    }

    /**
     * Draws onto a shadow canvas whose description lists what was painted, such as drawable names.
     */
    private static String drawn(View view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are both 0, x is fixed at 10, and meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
