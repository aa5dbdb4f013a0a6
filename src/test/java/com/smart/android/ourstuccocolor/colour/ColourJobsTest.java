/*
 * Drives colour work in MainActivity: typing RGB, hex, LCh and Lab values on tab 0, searching for
 * the nearest card colours, widening the tolerance, narrowing by a card-type filter, comparing two
 * colours and reopening history. setUp logs a user in, clears the card-type filter, sets ΔE
 * tolerance 5 and hue tolerance 10, and derives the reference blue. Only then does it build
 * MainActivity, so the activity starts with those settings. Test cards sit at known lightness or
 * hue offsets from blue, so their match order can be predicted. Fragment lookups idle the main
 * looper first because screens open through posted transactions.
 */
package com.smart.android.ourstuccocolor.colour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.MainActivity;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.CardTypeFilterActivity;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.fragment.CompareColorFragment;
import com.smart.android.ourstuccocolor.fragment.HistoryFragment;
import com.smart.android.ourstuccocolor.fragment.MeasureFragment;
import com.smart.android.ourstuccocolor.fragment.MoreFragment;
import com.smart.android.ourstuccocolor.fragment.ScanColorDetailFragment;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Typing a colour, matching, comparing, history, card-type filter. */
@RunWith(RobolectricTestRunner.class)
public class ColourJobsTest {
    private final ColorSpaceHelper helper = ColorSpaceHelper.getInstance();
    private MainActivity main;
    private SqlLiteHelper db;
    /** #3366CC as the card database stores it */
    private LCHab blue;

    @Before
    public void setUp() throws Exception {
        JSONObject user = new JSONObject();
        user.put("number", "C000001");
        StaticVariable.setUserInfo(user);
        StaticVariable.setLoginState(true);
        StaticVariable.setLocalCardTypeList(new ArrayList<>());
        StaticVariable.setDeltaTolerance(5);
        StaticVariable.setHueTolerance(10);
        db = SqlLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        // Blue goes through the same LightCompensate(false) step that a typed value gets before
        // matching (as at 502), and is then held in LCh so cards can be shifted in lightness and
        // hue.
        blue = LCHab.fromLAB(ClassFun.getInstance().LightCompensate(helper.String2Lab("3366CC"), false));
        // Built last so the activity reads the user, filter and tolerances set above.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Chroma is kept and only L and hue move. The ready flag lets a search run over these locally
     * added cards.
     */
    private void addCard(String name, String type, double dL, double dH) {
        LocalDatabaseTest.addCard(db, name, type, blue.getL() + dL, blue.getC(), blue.getH() + dH);
        StaticVariable.setIsColorCardReady(true);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the preview's background is a ColorDrawable, which the cast requires.
     */
    private static int background(View page) {
        return ((ColorDrawable) page.findViewById(R.id.colorview).getBackground()).getColor();
    }

    private static void type(View page, String r, String g, String b) {
        ((EditText) page.findViewById(R.id.editr)).setText(r);
        ((EditText) page.findViewById(R.id.editg)).setText(g);
        ((EditText) page.findViewById(R.id.editb)).setText(b);
    }

    /**
     * Blue shifted in lightness and converted back to Lab; no light compensation is applied here.
     */
    private ColorCard sample(double dL) {
        ColorCard card = new ColorCard();
        card.setLab(new LCHab(ColorSpaceHelper.illuminant, blue.getL() + dL, blue.getC(), blue.getH()).toLAB());
        return card;
    }

    @Test
    public void typingOnTabZeroThenSearchingStoresHistoryAndShowsNearestCards() {
        // With tolerance 5, 太远 (L+9) and 异色 (hue+90) fall outside. The rest rank by lightness
        // offset: 近一 +1, 别类 +2 (type 02), 近二 +3.
        addCard("近一", "01", 1, 0);
        addCard("近二", "01", 3, 0);
        addCard("别类", "02", 2, 0);
        addCard("太远", "01", 9, 0);
        addCard("异色", "01", 0, 90);
        ViewPager vp = main.tabsInstance[0].getView().findViewById(R.id.vp);
        int grey = main.getColor(R.color.gray_little);

        View rgb = vp.getChildAt(0);
        // 300 is outside the 0 to 255 channel range, so the preview stays grey and only valid
        // input colours it.
        type(rgb, "51", "102", "300");
        assertEquals(grey, background(rgb));
        type(rgb, "51", "102", "204");
        assertEquals(0xFF3366CC, background(rgb));
        assertEquals("#3366CC", text(rgb, R.id.edithex));
        ((EditText) rgb.findViewById(R.id.edithex)).setText("0DA945");
        // Editing the hex field writes back to the channel fields: 0x0D is 13.
        assertEquals("13", text(rgb, R.id.editr));
        assertEquals(0xFF0DA945, background(rgb));

        // After toggleButtonHsb, page 1 takes LCh input. L 150 is out of range and stays grey,
        // while 45.03/60.8/287.92 gives #3366CC.
        click(main.tabsInstance[0].getView().findViewById(R.id.toggleButtonHsb));
        View lch = vp.getChildAt(1), lab = vp.getChildAt(2);
        type(lch, "150", "40", "120");
        assertEquals(grey, background(lch));
        type(lch, "45.03", "60.8", "287.92");
        assertEquals(0xFF3366CC, background(lch));
        click(main.tabsInstance[0].getView().findViewById(R.id.toggleButtonLab));
        // The Lab page accepts the same blue as Lab 45.03, 18.71, -57.85.
        type(lab, "45.03", "18.71", "-57.85");
        assertEquals(0xFF3366CC, background(lab));

        // The search stores a history entry named by hex with source 颜色值输入, then opens
        // MeasureFragment.
        click(main.tabsInstance[0].getView().findViewById(R.id.btn_nav_right));
        JSONObject history = db.getHistoryList().get(0);
        assertEquals("#3366CC", history.getString("Name"));
        assertEquals("颜色值输入", history.getString("Source"));
        View measure = page(MeasureFragment.class).getView();
        assertEquals("匹配颜色：#3366CC", text(measure, R.id.textfilter));
        assertEquals("近一", text(measure, R.id.textname1));
        assertEquals("别类", text(measure, R.id.textname2));
        assertEquals("近二", text(measure, R.id.textname3));
        LAB typed = ClassFun.getInstance().LightCompensate(new LAB(ColorSpaceHelper.illuminant, 45.03, 18.71, -57.85), false);
        double deltaE = helper.DeltaE2000(typed, db.getColorCard("近一").getLab());
        // The row text holds the ΔE after a three-character prefix. substring(3, 7) assumes the
        // value is below 10, so it formats to four characters such as 1.05.
        assertEquals(String.format("%.2f", deltaE), text(measure, R.id.textdelta1).substring(3, 7));
    }

    @Test
    public void nothingNearOffersDoubledToleranceThenAFilterNarrowsTheMatches() {
        // Both cards are beyond 5 but within the doubled 10, so no match is found and the widening
        // offer appears. After it is accepted, 远二 (L+7) ranks ahead of 远一 (L+8).
        addCard("远一", "01", 8, 0);
        addCard("远二", "02", 7, 0);
        // Named and ordered card types give the filter screen two rows to show.
        db.updateCardType(JSONObject.parseObject("{\"number\":\"01\",\"name\":\"经典色卡\",\"brandName\":\"涂料配色\",\"orderby\":1}"));
        db.updateCardType(JSONObject.parseObject("{\"number\":\"02\",\"name\":\"外墙色卡\",\"brandName\":\"涂料配色\",\"orderby\":2}"));
        main.openMeasureFragment(sample(0));
        View measure = page(MeasureFragment.class).getView();
        assertEquals("没有相似的色卡", text(measure, R.id.textname1));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("ΔΕ＜5.0 放大至 ΔΕ＜10.0"));
        click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("远二", text(measure, R.id.textname1));
        assertEquals("远一", text(measure, R.id.textname2));

        // The started intent is replayed into CardTypeFilterActivity so its result can be handed
        // back to MainActivity by hand. Both types start checked, and unchecking row 1 keeps only
        // type 01.
        click(measure.findViewById(R.id.textquerystring));
        Intent request = shadowOf(main).getNextStartedActivity();
        Activity filter = Robolectric.buildActivity(CardTypeFilterActivity.class, request).setup().get();
        ListView list = filter.findViewById(R.id.listview);
        assertEquals(2, list.getCheckedItemCount());
        list.setItemChecked(1, false);
        click(filter.findViewById(R.id.btn_share));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("经典色卡", text(measure, R.id.textquerystring));
        assertEquals(1, StaticVariable.getLocalCardTypeList().size());
        // The filter is also saved in shared preferences under cardTypeFilterList.
        assertTrue(ClassFun.getInstance().readSharedPre(main, "cardTypeFilterList").contains("\"01\""));
        // the new search starts again from the set tolerance, and only the kept card type is matched
        assertEquals("没有相似的色卡", text(measure, R.id.textname1));
        assertEquals(View.GONE, measure.findViewById(R.id.line2).getVisibility());
        // Accepting the doubled tolerance again now matches only 远一, because 远二 is of the
        // filtered-out type.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("远一", text(measure, R.id.textname1));
        assertEquals(View.GONE, measure.findViewById(R.id.line2).getVisibility());
    }

    @Test
    public void comparingTwoColoursShowsTheirDifference() {
        ViewPager vp = main.tabsInstance[0].getView().findViewById(R.id.vp);
        type(vp.getChildAt(0), "51", "102", "204");
        // btn_nav_left opens CompareColorFragment with the colour typed on tab 0 as its base.
        click(main.tabsInstance[0].getView().findViewById(R.id.btn_nav_left));
        View compare = page(CompareColorFragment.class).getView();
        assertEquals("HEX [#3366CC]", text(compare, R.id.textbasehex));

        // texttestreplace opens a dialog taking a hex value. Its positive button sets that value
        // as the test colour.
        click(compare.findViewById(R.id.texttestreplace));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edithex)).setText("3A6BC4");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("HEX [#3A6BC4]", text(compare, R.id.texttesthex));
        // The expected values use String2Lab without light compensation, formatted with two
        // decimals like the label.
        LAB base = helper.String2Lab("3366CC"), test = helper.String2Lab("3A6BC4");
        assertEquals(String.format("ΔΕ=%.2f  ΔCMC1.4=%.2f  ΔCMC2=%.2f", helper.DeltaE2000(base, test),
                helper.DeltaCMC14(base, test), helper.DeltaCMC21(base, test)), text(compare, R.id.textdeltae));
    }

    @Test
    public void historyListsNewestFirstAndOpensEachEntryInItsOwnColour() {
        LAB typed = helper.String2Lab("2A4969");
        // Created at 1000 and 2000; the list shows newest first, so #3366CC is row 0. Its source
        // text starts with ColorReader, and its detail title names the device source.
        db.addHistory(JSONObject.parseObject("{\"Name\":\"#2A4969\",\"L\":" + typed.getL() + ",\"A\":" + typed.getA() + ",\"B\":" + typed.getB()
                + ",\"Source\":\"颜色值输入\",\"SerialNo\":\"\",\"CreateTime\":1000}"));
        db.addHistory(JSONObject.parseObject("{\"Name\":\"#3366CC\",\"L\":" + blue.toLAB().getL() + ",\"A\":" + blue.toLAB().getA()
                + ",\"B\":" + blue.toLAB().getB() + ",\"Source\":\"ColorReader\",\"SerialNo\":\"D001\",\"CreateTime\":2000}"));
        // Tab 4 holds MoreFragment, whose history button opens HistoryFragment.
        main.setSelectedTab(4);
        click(page(MoreFragment.class).getView().findViewById(R.id.btn_history));
        ListView list = page(HistoryFragment.class).getView().findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("#3366CC", text(first, R.id.textname));
        assertTrue(text(first, R.id.textsource).startsWith("ColorReader"));

        list.performItemClick(first, 0, 0);
        View scan = page(ScanColorDetailFragment.class).getView();
        assertEquals("从ColorReader读取", text(scan, R.id.texttitle));
        assertEquals("#3366CC", text(scan, R.id.texthex));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("#2A4969", text(page(ScanColorDetailFragment.class).getView(), R.id.texthex));
    }
}
