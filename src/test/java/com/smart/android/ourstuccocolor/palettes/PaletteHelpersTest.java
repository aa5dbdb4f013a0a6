/*
 * Covers the screens that help fill palettes: saving a colour into a palette, choosing a colour
 * from a palette's list, and the sample service request form. PaletteTestBase starts Backend,
 * saves the login and supplies await, tap, sheetItem, started and rows. An activity the app starts
 * for a result is built here from the captured intent. Its result is handed back to the activity
 * that asked with receiveResult, and database effects are then checked with SQL through rows.
 */
package com.smart.android.ourstuccocolor.palettes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.ColouredServiceActivity;
import com.smart.android.ourstuccocolor.activity.PaletteColorHelpActivity;
import com.smart.android.ourstuccocolor.activity.PaletteHelperActivity;
import com.smart.android.ourstuccocolor.base.MyOneLineView;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.fragment.ColorDetailFragment;
import com.smart.android.ourstuccocolor.fragment.PaletteDetailFragment;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaletteHelpersTest extends PaletteTestBase {

    /** the app's answer to the helper screen: the helper's result delivered to the activity that asked */
    private String saveThroughHelper() throws InterruptedException {
        ColorDetailFragment detail = fragment(ColorDetailFragment.class);
        // The palette button opens a sheet whose second item (index 1) starts the helper for a
        // result.
        tap(detail.getView().findViewById(R.id.btn_patelle));
        sheetItem(1);
        ShadowActivity.IntentForResult started = started(PaletteHelperActivity.class.getName());
        PaletteHelperActivity helper = Robolectric.buildActivity(PaletteHelperActivity.class, started.intent).setup().get();
        // Equal hex texts show the colour on the detail page was carried into the helper.
        assertEquals(((TextView) detail.getView().findViewById(R.id.texthex)).getText().toString(),
                ((TextView) helper.findViewById(R.id.texthex)).getText().toString());
        ListView list = helper.findViewById(R.id.listview);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // A real item view is passed so the list's click handling has a row to mark.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // tap waits out the 800 ms guard on the save button before pressing it.
        tap(helper.findViewById(R.id.btn_share));
        assertTrue(helper.isFinishing());
        // The toast count is taken before the result is delivered, so the wait below needs a new
        // toast. On the second call an earlier toast with the same text could not pass it.
        int toasts = ShadowToast.shownToastCount();
        // The helper's result code and intent go to the waiting activity, which then does the save
        // and shows its toast.
        shadowOf(activity).receiveResult(started.intent, shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());
        await(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void colourIsSavedIntoAnExistingPaletteOnceThenReportedAsThere() throws Exception {
        // A palette must exist before the tab opens so the helper lists exactly one.
        addPalette("PM001", "客厅");
        openPaletteTab();
        ColorCard card = new ColorCard();
        card.setID(7);
        card.setName("米白");
        card.setNumber("CC007");
        card.setCardTypeNum("T01");
        card.setLab(new LAB(ColorSpaceHelper.illuminant, 90, 1, 8));
        activity.openColorDetail(card);
        await(() -> fragment(ColorDetailFragment.class) != null);

        // The first save reports success and adds the row, the second reports the colour already
        // present, and the palette still holds one colour.
        assertEquals("保存至调色板成功!", saveThroughHelper());
        assertEquals("米白", rows("select SampleName from App_PaletteSub").get(0).getString("sampleName"));
        assertEquals("保存色卡已在调色板中存在！", saveThroughHelper());
        assertEquals(1, rows("select ID from App_PaletteSub").size());
    }

    /** tapping one palette and then another leaves only the second marked */
    @Test
    public void helperMarksOnlyTheLastTappedPalette() throws Exception {
        addPalette("PM001", "客厅");
        addPalette("PM002", "卧室");
        // The user number matches the client of the palettes added above, which is why the helper
        // lists both.
        StaticVariable.setUserInfo(JSONObject.parseObject("{\"number\":\"C000001\"}"));
        HashMap<String, Object> sample = new HashMap<>();
        sample.put("L", 50);
        Intent intent = new Intent(app, PaletteHelperActivity.class).putExtra("sample", sample);
        ListView list = Robolectric.buildActivity(PaletteHelperActivity.class, intent).setup().get().findViewById(R.id.listview);
        // Children are awaited rather than the adapter so both rows are laid out and can be tapped
        // and checked.
        await(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(list.getChildAt(0).isSelected());
        assertTrue(list.getChildAt(1).isSelected());
        // Static user info is cleared so later code does not see this number.
        StaticVariable.setUserInfo(null);
    }

    @Test
    public void colourHelperReturnsTheChosenColour() throws Exception {
        ArrayList<Map<String, Object>> colours = new ArrayList<>();
        // Each colour is a map with a sample name and hex string; the list goes to the activity as
        // a serializable extra.
        for (String[] c : new String[][]{{"白色001", "F5F5F0"}, {"蓝色002", "3050A0"}}) {
            Map<String, Object> m = new HashMap<>();
            m.put("sampleName", c[0]);
            m.put("hexString", c[1]);
            colours.add(m);
        }
        Intent intent = new Intent(app, PaletteColorHelpActivity.class).putExtra("paletteList", colours);
        PaletteColorHelpActivity a = Robolectric.buildActivity(PaletteColorHelpActivity.class, intent).setup().get();
        // Confirming with nothing picked shows a prompt toast instead of returning.
        tap(a.findViewById(R.id.btn_confirm));
        assertEquals("请选择色卡", ShadowToast.getTextOfLatestToast());

        GridView grid = a.findViewById(R.id.gridview);
        // Picking position 1 and confirming returns RESULT_OK with the second colour's map under
        // "color".
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        tap(a.findViewById(R.id.btn_confirm));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("蓝色002", ((Map<?, ?>) shadowOf(a).getResultIntent().getSerializableExtra("color")).get("sampleName"));
    }

    @Test
    public void sampleServiceFormChecksItsFieldsAndStoresTheOrder() throws Exception {
        // A local colour card row whose name and id (1) match the palette colour below, so the
        // form can find that card.
        ContentValues local = new ContentValues();
        local.put("ID", 1);
        local.put("Name", "OC-101");
        local.put("CardTypeNum", "CT1");
        local.put("StopFlag", 0);
        SqlLiteHelper.getInstance(app).getWritableDatabase().insert("ColorCard", null, local);
        addPalette("PM001", "客厅", new Object[]{"OC-101", 80.5, 2.1, 15.3, 1});

        PaletteDetailFragment detail = openDetail("客厅", 1);
        // A plain performClick is used since this button is not clicked twice; it starts the form
        // for a result.
        detail.getView().findViewById(R.id.btn_nav_right).performClick();
        ShadowActivity.IntentForResult started = started(ColouredServiceActivity.class.getName());
        ColouredServiceActivity form = Robolectric.buildActivity(ColouredServiceActivity.class, started.intent).setup().get();

        MyOneLineView name = form.findViewById(R.id.textname);
        MyOneLineView mobile = form.findViewById(R.id.textmobile);
        MyOneLineView address = form.findViewById(R.id.textaddress);
        // Each case is name, mobile, address and the expected toast. One field is wrong at a time,
        // e.g. a seven-digit mobile in the second case.
        String[][] cases = {{"", "13800138000", "城东路1号", "请输入收货人"}, {"张三", "1380013", "城东路1号", "收货人手机格式不正确"},
                {"张三", "13800138000", "", "请输入收货地址"}};
        for (String[] c : cases) {
            name.setEditContent(c[0]);
            mobile.setEditContent(c[1]);
            address.setEditContent(c[2]);
            tap(form.findViewById(R.id.btn_share));
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // After the loop the name and mobile from the last case are valid, so only the address
        // needs filling.
        address.setEditContent("城东路1号");
        ((EditText) form.findViewById(R.id.textremark)).setText("哑光效果");
        // The radio chosen here is stored as delivery_mode 1.
        form.findViewById(R.id.radiokd).performClick();
        tap(form.findViewById(R.id.btn_share));
        // Submitting asks for confirmation first; the form finishes only after the positive
        // button.
        confirm();
        await(form::isFinishing);
        // Ordering by ID descending puts the order just stored first.
        List<JSONObject> orders = rows("select * from App_ColouredOrder order by ID desc");
        assertEquals("哑光效果", orders.get(0).getString("remark"));
        assertEquals("PM001", orders.get(0).getString("paletteNum"));
        assertEquals(1, orders.get(0).getIntValue("delivery_mode"));
        assertEquals("OC-101", rows("select SampleName from App_ColouredOrderSub order by ID desc").get(0).getString("sampleName"));
        // Storing the order also adds exactly one push notice for that number with the new-request
        // title.
        await(() -> rows("select ID from Sys_PushNotice where Number = ? and Title = ?", "CUS000001", "收到新调色服务申请").size() == 1);
    }
}
