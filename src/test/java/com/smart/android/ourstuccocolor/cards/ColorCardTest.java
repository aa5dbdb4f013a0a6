/*
 * Tests the colour-card library end to end: downloading card types in UpdateColorCardActivity, the
 * start-up version check run by MyApp, and the colour-card tab of MainActivity down to a single
 * colour. setUp starts and resets Backend, takes the SqlLiteHelper singleton and empties the
 * server and local card-type lists in StaticVariable, so no test starts with card types left in
 * memory. Helpers store card types and colours locally the way a finished download does, click
 * list rows by name, and search shown dialogs for progress bars. Asynchronous work is awaited with
 * Backend.await, and posted UI work is run by idling the main looper.
 */
package com.smart.android.ourstuccocolor.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.ourstuccocolor.MainActivity;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.UpdateColorCardActivity;
import com.smart.android.ourstuccocolor.adapters.Category;
import com.smart.android.ourstuccocolor.api.IMapCallBack;
import com.smart.android.ourstuccocolor.backend.Backend;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.fragment.ColorCardDetailFragment;
import com.smart.android.ourstuccocolor.fragment.ColorCardListFragment;
import com.smart.android.ourstuccocolor.fragment.ColorDetailFragment;
import com.smart.android.ourstuccocolor.fragment.MeasureFragment;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/** Colour-card library (tab 1), downloads (UpdateColorCardActivity) and the start-up update check. */
@RunWith(RobolectricTestRunner.class)
public class ColorCardTest {
    private Application app;
    private SqlLiteHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.startFor(app);
        Backend.reset();
        db = SqlLiteHelper.getInstance(app);
        // These lists are static state, so they are cleared here rather than by building a new
        // activity.
        StaticVariable.setServerCardTypeList(new ArrayList<>());
        StaticVariable.setLocalCardTypeList(new ArrayList<>());
    }

    /** a card type as a finished download stores it */
    private void storeCardType(String number, String name, int version) {
        // The count is read from the local colours at call time, so colours must be added before
        // the type is stored. For example, one OLD-1 colour gives CT1 a count of 1.
        JSONObject cardType = new JSONObject();
        cardType.put("number", number);
        cardType.put("name", name);
        cardType.put("brandName", "涂料配色");
        cardType.put("count", db.getCounts(number));
        cardType.put("version", version);
        db.updateCardType(cardType);
    }

    /**
     * Writes straight into the local ColorCard table, holding only a name and a card-type number,
     * without going through a download.
     */
    private void addLocalColour(String name, String cardTypeNum) {
        ContentValues v = new ContentValues();
        v.put("Name", name);
        v.put("CardTypeNum", cardTypeNum);
        db.getWritableDatabase().insert("ColorCard", null, v);
    }

    /**
     * Category headers are skipped because only JSONObject items carry a name. The first matching
     * row is clicked with its position as id, and an AssertionError is thrown if no row matches.
     */
    private void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof JSONObject && text.equals(((JSONObject) item).getString("name"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Builds a fresh row view through the adapter instead of reading an attached child, so it
     * works whether or not the list has been laid out.
     */
    private String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void downloadsCheckedCardTypesPageByPageAndMatchesTheirColours() throws Exception {
        // CT2 gets 140 more colours, so it comes in two pages of 100
        Backend.exec("insert into App_ColorCard (Number, Name, CardTypeNum, L, A, B) select concat(?, 900 + x),"
                + " concat(?, 900 + x), ?, ?, x / 10.0, ? from system_range(1, 140)", "OW-", "OW-", "CT2", 50, 5);
        // CT1 was downloaded before at version 0: it is offered as an update, and its old colours go
        addLocalColour("OLD-1", "CT1");
        storeCardType("CT1", "经典色卡", 0);

        // The list is filled asynchronously after setup, hence the wait for an adapter before the
        // rows are counted.
        UpdateColorCardActivity activity = Robolectric.buildActivity(UpdateColorCardActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        assertTrue(Backend.await(() -> list.getAdapter() != null));
        // two brands with their active types; the stopped CT4 is not offered
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0) instanceof Category);
        assertEquals("有更新", rowText(list, 1, R.id.textstate));
        assertEquals("未下载", rowText(list, 2, R.id.textstate));

        // Only 外墙色卡 is clicked, yet the assertions below show CT1 downloaded too, because it is
        // already marked as having an update. The confirm dialog's positive button starts the
        // download.
        clickRow(list, "外墙色卡");
        activity.findViewById(R.id.btn_start).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until both types are stored locally, which is the last step of the download.
        assertTrue(Backend.await(() -> db.getCardTypeList().size() == 2));
        assertEquals(14, db.getCounts("CT1"));
        assertEquals(150, db.getCounts("CT2"));
        // Downloading CT1 again replaces its local colours, so OLD-1 is gone and CT1 holds the
        // server's 14.
        assertNull(db.getColorCard("OLD-1"));
        // the last type's progress: two pages
        ProgressBar progress = findProgress();
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgress());

        // the list comes back with the new states
        ListView after = activity.findViewById(R.id.listview);
        assertEquals(5, after.getAdapter().getCount());
        assertEquals("已下载", rowText(after, 1, R.id.textstate));
        assertEquals("已下载", rowText(after, 2, R.id.textstate));
        assertEquals("未下载", rowText(after, 4, R.id.textstate));
        // The download must mark colour cards ready, or a search would not run.
        assertTrue(StaticVariable.getIsColorCardReady());

        // a colour of the download is matched
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ColorCard sample = new ColorCard();
        // This Lab value is closest to OC-105 among the downloaded colours. openMeasureFragment
        // posts a fragment transaction, so the looper is idled before the fragment is looked up by
        // its class-name tag.
        sample.setLab(new LAB(ColorSpaceHelper.illuminant, 72.41, 12.6, 28.61));
        sample.setSource("手工色");
        main.openMeasureFragment(sample);
        shadowOf(Looper.getMainLooper()).idle();
        MeasureFragment measure = (MeasureFragment) main.getSupportFragmentManager().findFragmentByTag(MeasureFragment.class.getName());
        assertEquals("OC-105", ((TextView) measure.getView().findViewById(R.id.textname1)).getText().toString());
    }

    /**
     * Indeterminate bars are skipped, and the first determinate bar found in any shown dialog is
     * returned.
     */
    private ProgressBar findProgress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ProgressBar bar = find(dialog.getWindow().getDecorView());
            if (bar != null && !bar.isIndeterminate()) {
                return bar;
            }
        }
        throw new AssertionError("no progress");
    }

    /**
     * Depth-first search over the view tree that returns the first ProgressBar, or null when there
     * is none.
     */
    private static ProgressBar find(View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ProgressBar bar = find(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    /** the app's start-up work, then the ten seconds after which it checks the card types */
    private NotificationManager startUpCheck() {
        ((MyApp) app).launchThirdSDK();
        // Running the main looper ten seconds ahead fires the delayed check that launchThirdSDK
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The manager is returned so callers can inspect the posted notifications through its
        // shadow.
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startUpCheckPostsTheNoticeForANewerVersion() throws Exception {
        addLocalColour("OC-101", "CT1");
        storeCardType("CT1", "经典色卡", 1);
        // Local CT1 is at version 1 and the server is raised to 2, so the check must post exactly
        // one update notice.
        Backend.exec("update Gy_CardType set Version = ? where Number = ?", 2, "CT1");
        NotificationManager manager = startUpCheck();
        assertTrue(Backend.await(() -> shadowOf(manager).size() == 1));
        assertEquals("色卡有更新", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
        // contentIntent is a PendingIntent; its shadow exposes the saved Intent, which must target
        // UpdateColorCardActivity.
        assertEquals(UpdateColorCardActivity.class.getName(), shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startUpCheckRemovesAStoppedCardType() throws Exception {
        addLocalColour("OC-101", "CT1");
        storeCardType("CT1", "经典色卡", 1);
        addLocalColour("SO-401", "CT4");
        // CT4 is stopped on the server, so the check deletes the CT4 type and its colours. CT1 at
        // the server's version 1 is kept and gets no notice.
        storeCardType("CT4", "砂岩旧版", 1);
        NotificationManager manager = startUpCheck();
        assertTrue(Backend.await(() -> db.getCardTypeList().size() == 1));
        assertEquals(0, db.getCounts("CT4"));
        assertEquals(1, db.getCounts("CT1"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void tabOneListsTheCardTypesAndOpensAColour() throws Exception {
        // Clicking color_rb selects the card tab. The empty view shows because nothing has been
        // downloaded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.color_rb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ColorCardListFragment tab = (ColorCardListFragment) fragment(main, ColorCardListFragment.class);
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.textempty).getVisibility());

        // 更新 opens the download screen; coming back from it reloads the list
        tab.getView().findViewById(R.id.btn_nav_right).performClick();
        // Only the launch intent is checked here; the screen itself is not run.
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateColorCardActivity.class.getName(), update.getComponent().getClassName());
        final boolean[] done = {false};
        // Downloads CT1's colours directly and sets done on success. A failure leaves done false,
        // and the wait below then cannot succeed.
        db.updateDatabase("CT1", new IMapCallBack() {
            public void success(Map<String, Object> map) { done[0] = true; }
            public void failure(String message) { }
        });
        assertTrue(Backend.await(() -> done[0]));
        // The type is stored after its colours so its count is 14.
        storeCardType("CT1", "经典色卡", 1);
        // Delivering RESULT_OK for the update request makes the tab reload, so the list now shows
        // one card type and the empty view is hidden.
        shadowOf(main).receiveResult(update, Activity.RESULT_OK, null);
        ListView list = tab.getView().findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, tab.getView().findViewById(R.id.textempty).getVisibility());

        // Opening the card type shows all 14 of its colours. Position 4, the fifth cell, is
        // OC-105.
        clickRow(list, "经典色卡");
        shadowOf(Looper.getMainLooper()).idle();
        ColorCardDetailFragment detail = (ColorCardDetailFragment) fragment(main, ColorCardDetailFragment.class);
        GridView grid = detail.getView().findViewById(R.id.gridview);
        assertEquals(14, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        ColorDetailFragment colour = (ColorDetailFragment) fragment(main, ColorDetailFragment.class);
        assertEquals("OC-105", ((TextView) colour.getView().findViewById(R.id.textname)).getText().toString());
    }

    /**
     * Fragments are looked up by their class name as tag; the result is null if none is attached.
     */
    private static Fragment fragment(MainActivity main, Class<?> type) {
        return main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }
}
