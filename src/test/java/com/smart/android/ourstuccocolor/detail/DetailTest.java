/*
 * Robolectric tests that drive MainActivity through the pages opened from a colour card: the
 * detail page's values in each colour space, saving the card to palettes on the backend, the
 * read-colour page, the analysis text, the harmony schemes and saving one, and QC pass or fail.
 * setUp resets the backend, logs in a user, sets the QC standard ΔE to 1.0 and builds the activity
 * once that static state is in place. Each test opens a page through the activity, clicks through
 * views and dialogs with helpers that run the main looper, and checks the shown text, toasts,
 * shared preferences and backend rows.
 */
package com.smart.android.ourstuccocolor.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.MainActivity;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.CoordinateHelpActivity;
import com.smart.android.ourstuccocolor.backend.Backend;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.fragment.ColorAnalyseFragment;
import com.smart.android.ourstuccocolor.fragment.ColorDetailFragment;
import com.smart.android.ourstuccocolor.fragment.CoordinateColorFragment;
import com.smart.android.ourstuccocolor.fragment.ManualInputColorFragment;
import com.smart.android.ourstuccocolor.fragment.MeasureFragment;
import com.smart.android.ourstuccocolor.fragment.QCModelFragment;
import com.smart.android.ourstuccocolor.fragment.ScanColorDetailFragment;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.view.CoordinateView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Colour detail, read colour, analysis, harmony colours, QC. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /** sRGB #3366CC as a card stores it (CIELAB under D50) */
    private static final double[] BLUE = {44.1207, 10.9570, -59.0853};
    /**
     * Rebuilt by setUp before each test, so no page state carries over between tests.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The harmony-save test counts every App_PaletteSub row, so it depends on this reset
        // leaving no palettes from earlier tests.
        Backend.startFor(RuntimeEnvironment.getApplication());
        Backend.reset();
        JSONObject user = new JSONObject();
        user.put("number", "C000001");
        user.put("registrationCode", "REG0001");
        StaticVariable.setUserInfo(user);
        StaticVariable.setLoginState(true);
        StaticVariable.setTestOkDeltaE(1.0);
        StaticVariable.setLocalCardTypeList(new ArrayList<>());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Builds the same named card every time, with LRV "15"; only its LAB, under the shared
     * illuminant, varies with the arguments.
     */
    private static ColorCard card(double l, double a, double b) {
        ColorCard card = new ColorCard();
        card.setID(9);
        card.setName("天空蓝");
        card.setNumber("SK-09");
        card.setBrandName("涂料配色");
        card.setCardTypeNum("CT1");
        card.setCardTypeName("经典色卡");
        card.setLrv("15");
        card.setLab(new LAB(ColorSpaceHelper.illuminant, l, a, b));
        return card;
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        // Pending main-looper work runs first, so the transaction that opens the page is committed
        // before the lookup. Pages are found by their class's full name used as the tag, and the
        // result is null when no such page is present.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static double number(Fragment f, int id) {
        // Throws NumberFormatException if the shown text is not a plain number, which fails the
        // test.
        return Double.parseDouble(text(f, id));
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void input(String value) {
        // Answers the latest dialog: fills the first EditText found depth-first in its window,
        // then presses the positive button, which also runs the looper.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(value);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Searches the whole tree depth-first; unlike findViewById, which stops at the first view with
     * the id, this matches any view that has both the id and the exact text.
     */
    private static boolean shows(View v, int id, String text) {
        if (v.getId() == id && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), id, text)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) return (V) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    @Test
    public void cardDetailShowsItsValuesInEveryColourSpace() {
        // BLUE is stored as L 44.12, a 10.96, b −59.09, yet the page is expected to show 45.03,
        // 18.71, −57.85, so the Lab it shows is converted from the stored one.
        main.openColorDetail(card(BLUE[0], BLUE[1], BLUE[2]));
        ColorDetailFragment f = page(ColorDetailFragment.class);
        assertEquals("天空蓝", text(f, R.id.textname));
        assertEquals("#3366CC", text(f, R.id.texthex));
        assertEquals("15", text(f, R.id.textlrv));
        // LCh follows from the shown Lab: C = √(18.71² + 57.85²) ≈ 60.80 and h = atan2(−57.85,
        // 18.71) + 360° ≈ 287.92°. #3366CC is RGB 51, 102, 204. That gives HSB 220/75/80, since
        // the max of 204 is 80% and (204−51)/204 = 0.75. It also gives HSL 220/60/50 and CMYK
        // 75/50/0/20, with K = 1 − 0.8.
        double[][] expected = {{R.id.textlabl, 45.03}, {R.id.textlaba, 18.71}, {R.id.textlabb, -57.85},
                {R.id.textlchl, 45.03}, {R.id.textlchc, 60.80}, {R.id.textlchh, 287.92},
                {R.id.textrgbr, 51}, {R.id.textrgbg, 102}, {R.id.textrgbb, 204},
                {R.id.texthsbh, 220}, {R.id.texthsbs, 75}, {R.id.texthsbb, 80},
                {R.id.texthslh, 220}, {R.id.texthsls, 60}, {R.id.texthsll, 50},
                {R.id.textcmykc, 75}, {R.id.textcmykm, 50}, {R.id.textcmyky, 0}, {R.id.textcmykk, 20}};
        for (double[] e : expected) {
            // The 0.05 tolerance covers values shown rounded to two decimals.
            assertEquals(e[1], number(f, (int) e[0]), 0.05);
        }
        // a tap on the colour shows the values, a tap on them shows the buttons again
        click(f.getView().findViewById(R.id.linecolor));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.linecolordetail).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.linebtn).getVisibility());
        click(f.getView().findViewById(R.id.linecolordetail));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.linebtn).getVisibility());
    }

    @Test
    public void detailSavesTheCardToANewPaletteThenToTheLastUsedOne() throws Exception {
        main.openColorDetail(card(BLUE[0], BLUE[1], BLUE[2]));
        ColorDetailFragment f = page(ColorDetailFragment.class);
        // Item 2 of the palette list leads to a name prompt; naming it 卧室 creates that palette and
        // records it as the last one saved to.
        click(f.getView().findViewById(R.id.btn_patelle));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        input("卧室");
        assertTrue(Backend.await(() -> "保存色卡成功！".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("卧室", ClassFun.getInstance().readSharedPre(main, "lastSavePattan"));

        Thread.sleep(850);
        click(f.getView().findViewById(R.id.btn_patelle));
        // Clears the first save's toast, which would otherwise already satisfy the await below.
        ShadowToast.reset();
        // Item 0 saves straight into the last-used palette without a prompt, so that palette gains
        // a second row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(Backend.await(() -> "保存色卡成功！".equals(ShadowToast.getTextOfLatestToast())));
        // Backend.rows returns keys with a lower-case first letter, hence "sampleName" for the
        // SampleName column.
        List<JSONObject> rows = Backend.rows("select s.SampleName from App_PaletteSub s join App_PaletteMain m on m.ID = s.MainId where m.Name = ?", "卧室");
        assertEquals(2, rows.size());
        assertEquals("天空蓝", rows.get(1).getString("sampleName"));
        // A single App_PaletteMain row shows the second save reused the palette rather than
        // creating another.
        assertEquals(1, Backend.rows("select ID from App_PaletteMain where Name = ?", "卧室").size());
    }

    @Test
    public void readColourShowsSourceAndTimeAndCalibrateOpensTabZero() {
        ColorCard read = card(BLUE[0], BLUE[1], BLUE[2]);
        read.setSource("ColorReader");
        read.setCreateTime(1700000000000L);
        main.openScanColorFragment(read);
        ScanColorDetailFragment f = page(ScanColorDetailFragment.class);
        assertEquals("从ColorReader读取", text(f, R.id.texttitle));
        // Formats the same instant with the same pattern in the default time zone, so the check
        // does not hard-code a local time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(1700000000000L)), text(f, R.id.textdatetime));
        assertEquals("#3366CC", text(f, R.id.texthex));
        assertEquals("15", text(f, R.id.textlrv));

        // This button switches to tab 0, the manual-input page, carrying the colour.
        click(f.getView().findViewById(R.id.btn_nav_right));
        assertEquals(0, main.selectedTabIndex);
        ManualInputColorFragment input = (ManualInputColorFragment) main.tabsInstance[0];
        assertTrue(input.isAdded());
        // the input page opens on LCh with the colour shown
        assertTrue(shows(input.getView(), R.id.editr, "45.03"));
        assertTrue(shows(input.getView(), R.id.editg, "60.80"));
        assertTrue(shows(input.getView(), R.id.editb, "287.92"));
    }

    @Test
    public void analysisPageDescribesTheColour() {
        main.openColorDetail(card(BLUE[0], BLUE[1], BLUE[2]));
        click(page(ColorDetailFragment.class).getView().findViewById(R.id.btn_colorinfo));
        ColorAnalyseFragment f = page(ColorAnalyseFragment.class);
        assertEquals("天空蓝", text(f, R.id.textname));
        // The hue is shown to one decimal, so 287.92 becomes 287.9, while lightness and chroma
        // keep two decimals.
        assertEquals("色相：287.9°  蓝色系", text(f, R.id.texthue));
        assertEquals("明度：45.03  中明度", text(f, R.id.textlight));
        assertEquals("彩度：60.80  高彩度", text(f, R.id.textchroma));
        assertEquals("冷暖：冷色", text(f, R.id.texttone));
        assertEquals("光反射率（LRV）：15", text(f, R.id.textlrv));
    }

    @SuppressWarnings("unchecked")
    private List<View> schemes(CoordinateColorFragment f) throws Exception {
        Field pages = CoordinateColorFragment.class.getDeclaredField("pageView");
        pages.setAccessible(true);
        return (List<View>) pages.get(f);
    }

    private CoordinateColorFragment openHarmony() {
        main.openColorDetail(card(BLUE[0], BLUE[1], BLUE[2]));
        click(page(ColorDetailFragment.class).getView().findViewById(R.id.btn_coor));
        return page(CoordinateColorFragment.class);
    }

    @Test
    public void harmonySchemesFollowTheColourWheelAndASwatchTapSearchesIt() throws Exception {
        CoordinateColorFragment f = openHarmony();
        List<View> pages = schemes(f);
        // #3366CC: hue 220, saturation 0.75, brightness 0.8; per scheme {hue, saturation, brightness}
        float[][][] expected = {
                {{40, .75f, .8f}},
                {{340, .75f, .8f}, {100, .75f, .8f}},
                {{190, .75f, .8f}, {250, .75f, .8f}},
                {{220, .45f, .8f}, {220, .225f, .8f}, {220, .75f, .56f}, {220, .75f, .32f}},
                {{280, .75f, .8f}, {40, .75f, .8f}, {100, .75f, .8f}}};
        // Each scheme holds only derived colours, not the base. The complement is 220+180 = 400 →
        // 40. The triad at ±120 gives 340 and 100, and the analogous pair at ±30 gives 190 and
        // 250. The monochrome scheme scales saturation by 0.6 and 0.3 (0.45, 0.225) and brightness
        // by 0.7 and 0.4 (0.56, 0.32). The last scheme adds 60, 180 and 240.
        for (int scheme = 0; scheme < 5; scheme++) {
            int[] colors = ((CoordinateView) pages.get(scheme)).getCurColor();
            assertEquals(expected[scheme].length, colors.length);
            for (int i = 0; i < colors.length; i++) {
                float[] hsv = new float[3];
                Color.colorToHSV(colors[i], hsv);
                // Hue is allowed 1.5° because the colours pass through 8-bit RGB; saturation and
                // brightness are allowed 0.01.
                assertEquals(expected[scheme][i][0], hsv[0], 1.5);
                assertEquals(expected[scheme][i][1], hsv[1], 0.01);
                assertEquals(expected[scheme][i][2], hsv[2], 0.01);
            }
        }
        // the buttons turn the pages
        click(f.getView().findViewById(R.id.toggleButtonSimi));
        assertEquals(3, ((ViewPager) f.getView().findViewById(R.id.vp)).getCurrentItem());

        click(f.getView().findViewById(R.id.btn_help));
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(CoordinateHelpActivity.class.getName(), help.getComponent().getClassName());
        // Building the help activity from the captured intent checks that it starts with what the
        // button sent.
        Robolectric.buildActivity(CoordinateHelpActivity.class, help).setup();

        // Page 1 is the triad: its first child shows the base colour's hex and its second holds
        // the swatches.
        ViewGroup triad = (ViewGroup) pages.get(1);
        assertEquals("#3366CC", ((TextView) triad.getChildAt(0)).getText().toString());
        // The first swatch is hue 340 at saturation 0.75 and brightness 0.8, which is R 204, G 51,
        // B 102, hence #CC3366.
        click(((ViewGroup) triad.getChildAt(1)).getChildAt(0));
        ScanColorDetailFragment read = page(ScanColorDetailFragment.class);
        assertEquals("从协调色读取", text(read, R.id.texttitle));
        assertEquals("#CC3366", text(read, R.id.texthex));
    }

    private static void storeCard(String name, double l, double a, double b, double h) {
        ContentValues v = new ContentValues();
        v.put("ID", 31);
        v.put("Number", name);
        v.put("Name", name);
        v.put("CardTypeNum", "CT1");
        v.put("CardTypeName", "经典色卡");
        v.put("L", l);
        v.put("A", a);
        v.put("B", b);
        v.put("H", h);
        SqlLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("ColorCard", null, v);
    }

    @Test
    public void schemeIsSavedAsAPaletteOfItsNearestCards() throws Exception {
        CoordinateColorFragment f = openHarmony();
        // With no local cards yet, saving the scheme is refused with a toast and no name prompt
        // appears.
        click(f.getView().findViewById(R.id.btn_save));
        assertEquals("没有相关的色卡可以支持该配色方案", ShadowToast.getTextOfLatestToast());

        // #CC9933 (the complement) under D50, and a far colour at a near hue
        storeCard("金黄", 66.8790, 12.7585, 58.0563, 77.61);
        // Its hue of 78.7 lies close to 金黄's 77.61, but its LAB is far from #CC9933, so only 金黄 is
        // expected to be picked as the nearest card.
        storeCard("土黄", 40, 6, 30, 78.7);
        // The saved palette is expected to hold the base card plus the card nearest the complement
        // #CC9933.
        click(f.getView().findViewById(R.id.btn_save));
        input("协调方案");
        assertTrue(Backend.await(() -> "保存配色方案成功！".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("来自协调色配色方案", Backend.rows("select Remark from App_PaletteMain where Name = ?", "协调方案").get(0).getString("remark"));
        // Ordered by ID, so the base card comes first; the count of 2 covers every App_PaletteSub
        // row, not just this palette's.
        List<JSONObject> colours = Backend.rows("select SampleName from App_PaletteSub order by ID");
        assertEquals(2, colours.size());
        assertEquals("天空蓝", colours.get(0).getString("sampleName"));
        assertEquals("金黄", colours.get(1).getString("sampleName"));
    }

    @Test
    public void qcListsReadingsAsPassOrFailAgainstTheStandard() throws Exception {
        main.openColorDetail(card(BLUE[0], BLUE[1], BLUE[2]));
        click(page(ColorDetailFragment.class).getView().findViewById(R.id.btn_qc));
        QCModelFragment f = page(QCModelFragment.class);
        assertEquals("ΔΕ < 1.0", text(f, R.id.textdeltae));

        // two readings from the instrument: the standard itself, and one two units lighter
        main.result(new LAB(ColorSpaceHelper.illuminant, BLUE[0], BLUE[1], BLUE[2]));
        // This reading matches the standard except for L, which is two units higher; it fails at
        // ΔE 1.0.
        main.result(new LAB(ColorSpaceHelper.illuminant, BLUE[0] + 2, BLUE[1], BLUE[2]));
        shadowOf(Looper.getMainLooper()).idle();
        // The readings go into the open QC page instead of opening a MeasureFragment.
        assertNull(page(MeasureFragment.class));
        ListView list = f.getView().findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, f.getView().findViewById(R.id.linetitle).getVisibility());
        View pass = list.getAdapter().getView(0, null, list);
        // ΔE is shown to two decimals, so the identical reading gives 0.00.
        assertEquals("ΔΕ：0.00", ((TextView) pass.findViewById(R.id.textdelta)).getText().toString());
        assertEquals(View.VISIBLE, pass.findViewById(R.id.btn_pass).getVisibility());
        View fail = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, fail.findViewById(R.id.btn_nopass).getVisibility());
        assertEquals(View.GONE, fail.findViewById(R.id.btn_pass).getVisibility());

        // the standard ΔE: empty and out of range are refused, 5 is kept and the reading passes
        click(f.getView().findViewById(R.id.textdeltae));
        input("");
        assertEquals("验收标准ΔΕ不能为空!", ShadowToast.getTextOfLatestToast());
        input("12");
        assertEquals("验收标准ΔΕ必须为 0~10 以内的数字!", ShadowToast.getTextOfLatestToast());
        input("5");
        assertEquals("ΔΕ < 5.0", text(f, R.id.textdeltae));
        // The new standard is stored in shared preferences as the text of a double, "5.0".
        assertEquals("5.0", ClassFun.getInstance().readSharedPre(main, "editTextTestOkDeltaE"));
        // The same second reading now shows as passing, with no new measurement taken.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.btn_pass).getVisibility());
    }

    @Test
    public void qcTakesReadingsFromTheAppAlone() {
        main.openColorDetail(card(BLUE[0], BLUE[1], BLUE[2]));
        click(page(ColorDetailFragment.class).getView().findViewById(R.id.btn_qc));
        Integer notExported = null;
        // Finds the receiver registered for the measure-result action and keeps only its
        // RECEIVER_NOT_EXPORTED bit. The value stays null, failing the check, if no such receiver
        // is registered. A not-exported receiver gets broadcasts from this app alone.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("com.android.smart.ourstuccocolor.measureresult")) notExported = w.flags & Context.RECEIVER_NOT_EXPORTED;
        }
        assertEquals(Integer.valueOf(Context.RECEIVER_NOT_EXPORTED), notExported);
    }
}
