/*
 * Checks the app's start: the consent screen on a first start, going straight to MainActivity on a
 * later one, the main screen's tab stacks and back key, settings read at start, user info sent to
 * Backend and crashes written to a log. Tests marked with EarlierRunApp run under an application
 * that saves consent and settings to shared preferences before MyApp.onCreate, so start-up reads
 * them as an earlier run; the others use the default application, which starts with no consent
 * stored. startBackend starts and resets Backend for the application before each test.
 */
package com.smart.android.ourstuccocolor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.MainActivity;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.SplashAdvActivity;
import com.smart.android.ourstuccocolor.WebViewActivity;
import com.smart.android.ourstuccocolor.activity.InfoProtectActivity;
import com.smart.android.ourstuccocolor.backend.Backend;
import com.smart.android.ourstuccocolor.base.CrashHandler;
import com.smart.android.ourstuccocolor.fragment.ColorCardListFragment;
import com.smart.android.ourstuccocolor.fragment.CompareColorFragment;
import com.smart.android.ourstuccocolor.fragment.ManualInputColorFragment;
import com.smart.android.ourstuccocolor.fragment.MoreFragment;
import com.smart.android.ourstuccocolor.fragment.PaletteFragment;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** First start and consent, main screen tabs and back key, work done at start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** a start after an earlier run that gave consent and stored settings (in place before the app starts) */
    public static class EarlierRunApp extends MyApp {
        @Override
        public void onCreate() {
            // Each pair is a preference key and its value; storedSettingsAreInForceAfterStart
            // checks what start-up made of them, e.g. editTextHue 15 becomes a hue tolerance of 15
            // and cardTypeFilterList a one-entry list with number T01.
            String[][] settings = {{"agreeContact", "yes"}, {"editTextHue", "15"}, {"editTextDeltaE", "3.5"},
                    {"editTextWhite", "30"}, {"editTextColorNum", "4"}, {"editTextTestOkDeltaE", "2.0"}, {"switch1", "on"},
                    {"switch2", "on"}, {"switch3", "off"}, {"needCalibration", "no"}, {"lastLoginMethord", "0"},
                    {"cardTypeFilterList", "[{\"number\":\"T01\"}]"}};
            for (String[] s : settings) {
                ClassFun.getInstance().saveSharedPre(this, s[0], s[1]);
            }
            // Called after the saves, so MyApp's start-up already finds them stored.
            super.onCreate();
        }
    }

    private Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.startFor(app);
        Backend.reset();
    }

    private static Intent launcher() {
        // The intent a launcher sends, given to the splash as it would be on a normal start.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static Fragment shown(MainActivity activity) {
        // Idles first so pending fragment transactions are committed before the container's
        // fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frag);
    }

    @Test
    public void firstStartShowsConsentAndContinueOpensMain() {
        // The default application has no stored consent, and firstLogin is true.
        assertTrue(((MyApp) app).firstLogin);
        SplashAdvActivity splash = Robolectric.buildActivity(SplashAdvActivity.class, launcher()).setup().get();
        // On a first start the splash starts the consent screen for a result.
        Intent consent = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(InfoProtectActivity.class.getName(), consent.getComponent().getClassName());

        InfoProtectActivity info = Robolectric.buildActivity(InfoProtectActivity.class, consent).setup().get();
        // The privacy button opens the policy in WebViewActivity without leaving the consent
        // screen.
        info.findViewById(R.id.btn_privacy).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        info.findViewById(R.id.btn_continute).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

        // On RESULT_OK the splash stores agreeContact as yes, starts MainActivity and finishes.
        shadowOf(splash).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("yes", ClassFun.getInstance().readSharedPre(app, "agreeContact"));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // MainActivity opens on tab 0, ManualInputColorFragment.
        assertTrue(shown(activity) instanceof ManualInputColorFragment);
    }

    @Test
    public void exitOnConsentQuitsWithoutStoringIt() {
        ActivityController<SplashAdvActivity> splash = Robolectric.buildActivity(SplashAdvActivity.class, launcher()).setup();
        Intent consent = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        InfoProtectActivity info = Robolectric.buildActivity(InfoProtectActivity.class, consent).setup().get();
        // Exit finishes both the consent screen and the splash, and agreeContact is never saved,
        // so it reads back as the empty string.
        info.findViewById(R.id.btn_exit).performClick();
        assertTrue(info.isFinishing());
        assertTrue(splash.get().isFinishing());
        assertEquals("", ClassFun.getInstance().readSharedPre(app, "agreeContact"));
    }

    @Test
    @Config(application = EarlierRunApp.class)
    public void laterStartGoesStraightToMain() {
        assertFalse(((MyApp) app).firstLogin);
        SplashAdvActivity splash = Robolectric.buildActivity(SplashAdvActivity.class, launcher()).setup().get();
        // Exactly one activity is started, MainActivity, with no consent screen between.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    @Config(application = EarlierRunApp.class)
    public void tabsPageStacksSecondTapAndBackKey() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof ManualInputColorFragment);
        activity.findViewById(R.id.color_rb).performClick();
        assertTrue(shown(activity) instanceof ColorCardListFragment);
        activity.findViewById(R.id.palette_rb).performClick();
        assertTrue(shown(activity) instanceof PaletteFragment);
        activity.findViewById(R.id.more_rb).performClick();
        MoreFragment more = (MoreFragment) shown(activity);
        // a login elsewhere reaches the page through the login broadcast
        StaticVariable.setUserInfo(new JSONObject().fluentPut("name", "张三"));
        StaticVariable.setLoginState(true);
        // setPackage limits the broadcast to the app's own package; the More page then shows the
        // name from the user info set just before.
        activity.sendBroadcast(new Intent("com.smart.ourstuccocolor.login.action").putExtra("success", true).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("张三", ((TextView) more.getView().findViewById(R.id.textname)).getText().toString());
        // Cleared at once so the rest of the test runs logged out.
        StaticVariable.setLoginState(false);
        activity.findViewById(R.id.input_rb).performClick();
        assertTrue(shown(activity) instanceof ManualInputColorFragment);

        // back closes the page on top of the tab
        activity.openCompareColorFragment(0);
        assertTrue(shown(activity) instanceof CompareColorFragment);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.tabFragments.get(0).isEmpty());
        assertTrue(shown(activity) instanceof ManualInputColorFragment);

        // a second quick tap on the tab reloads it from its root page
        activity.openCompareColorFragment(0);
        // The looper clock moves 1 s on, then the two taps come with no time between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.input_rb).performClick();
        activity.findViewById(R.id.input_rb).performClick();
        assertTrue(activity.tabFragments.get(0).isEmpty());
        assertTrue(shown(activity) instanceof ManualInputColorFragment);

        // back on an empty stack leaves the app
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(application = EarlierRunApp.class)
    public void storedSettingsAreInForceAfterStart() {
        // A delta of 0 demands exact values; 15 and 3.5 are exact as doubles.
        assertEquals(15, StaticVariable.getHueTolerance(), 0);
        assertEquals(3.5, StaticVariable.getDeltaTolerance(), 0);
        assertEquals(30, StaticVariable.getWhiteTolrance());
        assertEquals(4, StaticVariable.getAnalysisColorsNum());
        assertEquals(2.0, StaticVariable.getTestOkDeltaE(), 0);
        assertTrue(StaticVariable.getSwitch1());
        assertTrue(StaticVariable.getSwitch2());
        assertFalse(StaticVariable.getSwitch3());
        assertFalse(StaticVariable.getNeedsCalibration());
        assertEquals(0, StaticVariable.getLastLoginMethord());
        assertEquals("T01", StaticVariable.getLocalCardTypeList().get(0).getString("number"));
    }

    @Test
    @Config(application = EarlierRunApp.class)
    public void loggedInUserInfoIsSentAfterStartAndCrashesAreRecorded() throws Exception {
        // User C000001 from Backend's data is set as logged in.
        JSONObject user = Backend.rows("select * from Gy_Client where Number = ?", "C000001").get(0);
        StaticVariable.setUserInfo(user);
        StaticVariable.setLoginState(true);
        // Moves the main looper clock 10 s on, so delayed work posted at start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Backend.await polls until MobileType for that user reads Android; a failed query counts
        // as not yet.
        assertTrue(Backend.await(() -> {
            try {
                return "Android".equals(Backend.rows("select MobileType from Gy_Client where Number = ?", "C000001").get(0).getString("mobileType"));
            } catch (Exception e) {
                return false;
            }
        }));
        StaticVariable.setLoginState(false);

        // Start-up installs CrashHandler as the default handler, so the uncaught exception in the
        // new thread goes to it.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("测试崩溃");
        });
        thread.start();
        // The handler runs on the dying thread before it ends, so after join the log is written
        // and can be read.
        thread.join();
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), "UTF-8");
        assertTrue(log.contains("测试崩溃"));
    }
}
