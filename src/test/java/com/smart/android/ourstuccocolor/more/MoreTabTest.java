/*
 * Drives MainActivity through its fifth tab (index 4) and the pages it opens, checking what they
 * show against rows served by Backend. setUp resets Backend and the shared login state, saves a
 * mobile and password with login method 1, starts the activity and selects the tab. It then waits
 * until the header shows the expected user name, so every test begins logged in. The current page
 * is the top of the tab's fragment stack, or the tab's root fragment when that stack is empty.
 * open clicks a button and waits for a page type to reach that top, and started builds the
 * activity the app last launched.
 */
package com.smart.android.ourstuccocolor.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.MainActivity;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.AboutMeActivity;
import com.smart.android.ourstuccocolor.activity.CustomerInfoActivity;
import com.smart.android.ourstuccocolor.activity.VariableActivity;
import com.smart.android.ourstuccocolor.backend.Backend;
import com.smart.android.ourstuccocolor.fragment.OrderColouredFragment;
import com.smart.android.ourstuccocolor.fragment.OrderDetailFragment;
import com.smart.android.ourstuccocolor.fragment.OrderListFragment;
import com.smart.android.ourstuccocolor.fragment.ShopPromotionDetailFragment;
import com.smart.android.ourstuccocolor.fragment.ShopPromotionFragment;
import com.smart.android.ourstuccocolor.fragment.UserInfoFragment;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The More tab and the pages it opens, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    /**
     * Built in setUp; top() reads its tabFragments and tabsInstance to find the page now shown on
     * the tab.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // Backend is bound to this application and then reset, before any screen is built.
        Backend.startFor(app);
        Backend.reset();
        // In-memory login is cleared, so the logged-in header can only come from the app's own
        // login with the saved credentials below.
        StaticVariable.setLoginState(false);
        StaticVariable.setLastLoginMethord(1);
        StaticVariable.setUserInfo(new JSONObject());
        // The saved password is what the log-out test expects to see emptied afterwards.
        ClassFun.getInstance().saveSharedPre(app, "userLoginMobile", "13800138000");
        ClassFun.getInstance().saveSharedPre(app, "userLoginPassword", "123456");
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab is clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.more_rb));
        // The name appears only once the login reply is applied, so the test waits for it rather
        // than reading it at once.
        assertTrue(Backend.await(() -> "张三".equals(text(R.id.textname))));
    }

    /**
     * Advancing the paused main looper's clock by a second first lets messages due in that time
     * run. Idling after the click runs whatever the click posted, such as fragment transactions.
     */
    private static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads from the top page only; the cast fails if the id is not a TextView there.
     */
    private String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /**
     * Index 4 is the More tab. An empty stack means no page was pushed, so the tab's own fragment
     * is on screen.
     */
    private Fragment top() {
        List<Fragment> stack = main.tabFragments.get(4);
        return stack.isEmpty() ? main.tabsInstance[4] : stack.get(stack.size() - 1);
    }

    /**
     * Rows keep their value in the third child (index 2). For example, the mobile row's value is
     * read this way, not its label.
     */
    private static String row(View root, int id) {
        return ((TextView) ((ViewGroup) root.findViewById(id)).getChildAt(2)).getText().toString();
    }

    /**
     * The click may post the page change, so the helper waits until a fragment of that class is on
     * top and returns that fragment.
     */
    private Fragment open(int buttonId, Class<?> page) {
        click(top().getView().findViewById(buttonId));
        assertTrue(Backend.await(() -> page.isInstance(top())));
        return top();
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so each call sees the next launch. The
     * activity is then built from that same intent so its extras reach it.
     */
    private <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void headerFollowsLogInAndLogOut() {
        // Logged in, the button carries the log-out label.
        assertEquals("退出登录", text(R.id.btn_logout));
        click(top().getView().findViewById(R.id.btn_logout));
        // After the click the state is logged out, the header and button switch to their
        // logged-out texts, and the saved password reads back as an empty string.
        assertFalse(StaticVariable.getLoginState());
        assertEquals("未登录", text(R.id.textname));
        assertEquals("登录系统", text(R.id.btn_logout));
        assertEquals("", ClassFun.getInstance().readSharedPre(main, "userLoginPassword"));
    }

    @Test
    public void userInfoOpensTheReferrer() {
        View page = open(R.id.btn_userdetail, UserInfoFragment.class).getView();
        assertEquals("13800138000", row(page, R.id.textmobile));
        // The customer row starts a separate activity rather than pushing a fragment on the tab.
        click(page.findViewById(R.id.textcustomer));
        CustomerInfoActivity customer = started(CustomerInfoActivity.class);
        // The content root gives row() a view to search; the referrer name is loaded after start,
        // so it is awaited.
        assertTrue(Backend.await(() -> "城东涂料经营部".equals(row(customer.findViewById(android.R.id.content), R.id.textname))));
        assertEquals("chengdong_tl", row(customer.findViewById(android.R.id.content), R.id.textWeChat));
    }

    @Test
    public void ordersListDetailAndColours() {
        ListView list = open(R.id.btn_order, OrderListFragment.class).getView().findViewById(R.id.listview);
        // Backend serves one order, so the list must hold exactly one item before it is tapped.
        assertTrue(Backend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        // A null view is enough because only position 0 and id 0 are used to pick the order;
        // idling then runs the fragment change.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View detail = top().getView();
        assertTrue(top() instanceof OrderDetailFragment);
        assertEquals("ACO1", row(detail, R.id.textnumber));
        // The number is shown at once, while the colour count fills in later and so is awaited.
        assertTrue(Backend.await(() -> "共2个颜色".equals(row(detail, R.id.textcolors))));
        // Tapping the count row pushes the colours page for this order.
        click(detail.findViewById(R.id.textcolors));
        assertTrue(top() instanceof OrderColouredFragment);
        assertEquals("哑光效果", text(R.id.textremark));
    }

    @Test
    public void promotionsListAndDetail() {
        ListView list = open(R.id.btn_shoppromotion, ShopPromotionFragment.class).getView().findViewById(R.id.listview);
        // Two promotions are listed; the second (position 1) is opened.
        assertTrue(Backend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof ShopPromotionDetailFragment);
        assertEquals("新品色卡上市", text(R.id.textname));
        assertEquals("新品色卡已上市，欢迎到店选购。", text(R.id.textcontent));
    }

    @Test
    public void settingsAreSavedAndUsedAfterARestart() throws InterruptedException {
        click(top().getView().findViewById(R.id.btn_variable));
        VariableActivity settings = started(VariableActivity.class);
        EditText deltaE = settings.findViewById(R.id.editTextDeltaE);
        // A known tolerance is set before saving an empty field, so the assertion below can show
        // it was left untouched.
        StaticVariable.setDeltaTolerance(5);
        deltaE.setText("");
        click(settings.findViewById(R.id.btn_share));
        // With an empty value the screen stays open and the tolerance remains 5.
        assertFalse(settings.isFinishing());
        assertEquals(5, StaticVariable.getDeltaTolerance(), 0);

        Thread.sleep(900); // the save button ignores a second tap within 800 ms
        // A valid 2.5 with switch2 on is accepted, the screen finishes and the tolerance becomes
        // 2.5.
        deltaE.setText("2.5");
        ((Switch) settings.findViewById(R.id.switch2)).setChecked(true);
        click(settings.findViewById(R.id.btn_share));
        assertTrue(settings.isFinishing());
        assertEquals(2.5, StaticVariable.getDeltaTolerance(), 0);

        // The in-memory values are overwritten and then launchThirdSDK runs. Getting 2.5 and
        // switch2 back shows they were stored and read again, while switch3, never set, stays
        // false.
        StaticVariable.setDeltaTolerance(5);
        StaticVariable.setSwitch2(false);
        ((MyApp) RuntimeEnvironment.getApplication()).launchThirdSDK();
        assertEquals(2.5, StaticVariable.getDeltaTolerance(), 0);
        assertTrue(StaticVariable.getSwitch2());
        assertFalse(StaticVariable.getSwitch3());
    }

    @Test
    public void supportPageDialsTheNumbers() {
        click(top().getView().findViewById(R.id.btn_support));
        AboutMeActivity about = started(AboutMeActivity.class);
        // Each contact row opens the dialer with a tel: URI built from the matching string
        // resource.
        click(about.findViewById(R.id.texttech));
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + about.getString(R.string.corp_tech_tel), dial.getDataString());
        click(about.findViewById(R.id.textbusi));
        assertEquals("tel:" + about.getString(R.string.corp_sales_tel), shadowOf(about).getNextStartedActivity().getDataString());
    }

    /** paused and resumed under an overlay, then hidden: the page's timer that resets the tap count stops */
    @Test
    public void supportPageTimerStopsWhenHidden() throws Exception {
        ActivityController<AboutMeActivity> about = Robolectric.buildActivity(AboutMeActivity.class).setup();
        // The first pause and resume act like an overlay; the following pause and stop hide the
        // page.
        about.pause().resume();
        about.pause().stop();
        // pressTimes is static, so it is read and written with a null receiver. Setting it to 3
        // and running 30 seconds of looper time shows no timer cleared it while hidden.
        Field presses = AboutMeActivity.class.getDeclaredField("pressTimes");
        presses.setAccessible(true);
        presses.setInt(null, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(3, presses.getInt(null));
    }

    @Test
    public void helpAndPrivacyPagesOpenTheirAddresses() {
        // buttons[i] goes with pages[i]: a title and the url its WebView must load. Each launch is
        // consumed in turn by started.
        int[] buttons = {R.id.btn_send, R.id.btn_privacy};
        String[][] pages = {{"操作说明", "https://www.paintco.example/course.html"}, {"隐私政策", "https://www.paintco.example/privacy.html"}};
        for (int i = 0; i < 2; i++) {
            click(top().getView().findViewById(buttons[i]));
            Activity web = started(com.smart.android.ourstuccocolor.WebViewActivity.class);
            assertEquals(pages[i][0], web.getTitle().toString());
            assertEquals(pages[i][1], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }
}
