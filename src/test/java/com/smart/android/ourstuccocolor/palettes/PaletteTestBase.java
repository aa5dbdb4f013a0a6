package com.smart.android.ourstuccocolor.palettes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.MainActivity;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.backend.Backend;
import com.smart.android.ourstuccocolor.fragment.PaletteDetailFragment;
import com.smart.android.ourstuccocolor.fragment.PaletteFragment;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in, saves the seed account's login and helps the palette tests drive the app. */
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for the image host's https
abstract class PaletteTestBase {
    protected Application app;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.startFor(app);
        Backend.reset();
        ClassFun.getInstance().saveSharedPre(app, "userLoginMobile", "13800138000");
        ClassFun.getInstance().saveSharedPre(app, "userLoginPassword", "123456");
        ClassFun.getInstance().saveSharedPre(app, "lastLoginMethord", "1");
        StaticVariable.setLoginState(false);
    }

    /** the palette tab of a started MainActivity, once its first page has loaded */
    protected PaletteFragment openPaletteTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.palette_rb).performClick();
        await(() -> fragment(PaletteFragment.class) != null);
        PaletteFragment f = fragment(PaletteFragment.class);
        await(() -> ((GridView) f.getView().findViewById(R.id.gridview)).getAdapter() != null);
        return f;
    }

    /** opens the palette of that name from the tab (opened first if need be) once the tab lists count palettes */
    protected PaletteDetailFragment openDetail(String name, int count) {
        PaletteFragment f = activity == null ? openPaletteTab() : fragment(PaletteFragment.class);
        GridView grid = f.getView().findViewById(R.id.gridview);
        await(() -> grid.getAdapter().getCount() == count);
        int i = 0;
        while (!itemText(grid, i, R.id.textname).equals(name)) {
            i++;
        }
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        await(() -> fragment(PaletteDetailFragment.class) != null);
        PaletteDetailFragment d = fragment(PaletteDetailFragment.class);
        await(() -> ((GridView) d.getView().findViewById(R.id.gridview)).getAdapter() != null);
        return d;
    }

    /** a palette of the seed user with the given colours (sample name, L, a, b, card id) */
    protected void addPalette(String number, String name, Object[]... colours) throws Exception {
        Backend.exec("insert into App_PaletteMain (OrgNum, Number, Name, ClientNum, FileUrl, Remark, StopFlag, IsShared, CreateTime)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)", "02", number, name, "C000001", "", "", 0, 0, 1700000000000L);
        for (Object[] c : colours) {
            Backend.exec("insert into App_PaletteSub (MainId, SampleName, SampleNum, L, A, B, HexString, Remark, CardTypeNum, CardTypeName, BrandName, CardId)"
                    + " values ((select ID from App_PaletteMain where Number = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    number, c[0], c[0], c[1], c[2], c[3], "", "", "T01", "内墙色卡", "品牌", c[4]);
        }
    }

    protected static List<JSONObject> rows(String sql, Object... params) {
        try {
            return Backend.rows(sql, params);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** runs the main looper (and its clock) until cond holds */
    protected static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertTrue("condition not reached", false);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return (T) f;
            }
        }
        return null;
    }

    /** types into the latest input dialog and presses its positive button */
    protected static void input(String text) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the next activity the app started for a result whose intent names this action or class */
    protected ShadowActivity.IntentForResult started(String name) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && name.equals(next[0].intent.getComponent() != null ? next[0].intent.getComponent().getClassName() : next[0].intent.getAction()));
        return next[0];
    }

    /** a click on a view whose listener ignores clicks less than 800 ms apart */
    protected static void tap(View v) throws InterruptedException {
        Thread.sleep(850);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sheetItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the text of a TextView with the given id in a grid's item */
    protected static String itemText(GridView grid, int position, int id) {
        View item = grid.getAdapter().getView(position, null, grid);
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
