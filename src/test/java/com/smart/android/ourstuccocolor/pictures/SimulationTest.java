/*
 * Checks the colour simulation: SimulationActivity opened with a colour shows two scaled scenes,
 * the ImageHander steps tint a scene with the colour, a scene can be replaced through
 * SpaceHelperActivity, and sharing stores two pictures and a page in a Backend bucket and shows a
 * QR dialog whose link serves that page. setUp starts and resets Backend for the application and
 * runs the start-up set-up the screen needs, before any activity is built. open, tap and await
 * drive the screen and wait on the main looper, and Backend.rows reads what the share stored.
 */
package com.smart.android.ourstuccocolor.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.Utils;
import com.smart.android.ourstuccocolor.MyApp;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.activity.SimulationActivity;
import com.smart.android.ourstuccocolor.activity.SpaceHelperActivity;
import com.smart.android.ourstuccocolor.backend.Backend;
import com.smart.android.ourstuccocolor.modules.ImageHander;
import com.smart.android.ourstuccocolor.modules.StaticVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Colour simulation: scenes tinted with a colour, replacing a scene, sharing. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)  // the JDK's TLS client reaches the image host stand-in
public class SimulationTest {

    @Before
    public void setUp() throws Exception {
        Backend.startFor(RuntimeEnvironment.getApplication());
        // Reset right after startFor, so each test starts from the same stored data.
        Backend.reset();
        // what the app's start-up (MyApp.launchThirdSDK) has done before a detail page opens the simulation
        Utils.init(RuntimeEnvironment.getApplication());
        MyApp.initImageLoader(RuntimeEnvironment.getApplication());
    }

    private SimulationActivity open() {
        // The colour goes in as the int extra color; its hex, 3366CC, is what names the shared
        // files and appears in the page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimulationActivity.class).putExtra("color", 0xFF3366CC);
        SimulationActivity activity = Robolectric.buildActivity(SimulationActivity.class, intent).setup().get();
        // The frame view is waited on until visible, so open returns with both scenes set.
        await(() -> activity.findViewById(R.id.frameview).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Bitmap shown(Activity activity, int id) {
        // Expects the ImageView to hold a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void openingWithAColourShowsBothScenes() {
        SimulationActivity activity = open();
        // the 1080x691 scenes, scaled to fit 960x614
        assertEquals(960, shown(activity, R.id.imageh).getWidth());
        // 691 * 960 / 1080 = 614.2, kept as 614.
        assertEquals(614, shown(activity, R.id.imageh).getHeight());
        assertEquals(960, shown(activity, R.id.imagel).getWidth());
    }

    @Test
    public void aMissingColourIsRefused() {
        // Built without the color extra: the activity shows the toast and finishes.
        SimulationActivity activity = Robolectric.buildActivity(SimulationActivity.class).setup().get();
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** the grey light layer multiplied by the colour and lit gives the colour back over the scene, where it is opaque */
    @Test
    public void lightLayerTintsTheSceneWithTheColour() {
        // The 4x2 scene is twice the 2x2 light layer each way, and the result keeps the scene's
        // size, so each light pixel covers a 2x2 block.
        Bitmap scene = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        scene.eraseColor(0xFFE0D6C8);
        // Row by row: (0,0) mid grey, (1,0) darker grey, (0,1) transparent, (1,1) mid grey; scene
        // pixel (2,0) falls on light pixel (1,0).
        Bitmap light = Bitmap.createBitmap(new int[]{0xFF808080, 0xFF404040, 0x00000000, 0xFF808080}, 2, 2, Bitmap.Config.ARGB_8888);
        Bitmap colour = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        colour.eraseColor(0xFF3366CC);
        // The light layer is first multiplied by the 1x1 colour, then lightened, then overlaid on
        // the scene.
        Bitmap lit = ImageHander.SetImageLight(null, ImageHander.SetMultiply(null, light, colour));
        Bitmap result = ImageHander.SetImageOverlay(null, scene, lit);
        assertEquals(4, result.getWidth());
        assertNear(0xFF3366CC, result.getPixel(0, 0));   // mid grey: the colour itself
        // 0x40 is half of 0x80, and half of 33, 66, CC is about 1A, 33, 66.
        assertNear(0xFF1A3366, result.getPixel(2, 0));   // darker grey: a shadow of it
        assertNear(0xFFE0D6C8, result.getPixel(0, 1));   // transparent light: the scene
        // A null layer gives null from both steps instead of an exception.
        assertNull(ImageHander.SetImageOverlay(null, scene, null));
        assertNull(ImageHander.SetMultiply(null, null, colour));
    }

    private static void assertNear(int expected, int actual) {
        // Red, green and blue may each be off by up to 2 to allow for rounding; alpha is not
        // compared, and the actual pixel in hex is the failure message.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 2 && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2);
    }

    @Test
    public void choosingAnotherSceneReplacesIt() throws Exception {
        SimulationActivity activity = open();
        // The high-light scene's replace button starts SpaceHelperActivity for a result.
        tap(activity.findViewById(R.id.btn_replaceH));
        Intent toSpaces = shadowOf(activity).getNextStartedActivityForResult().intent;
        SpaceHelperActivity spaces = Robolectric.buildActivity(SpaceHelperActivity.class, toSpaces).setup().get();
        GridView grid = spaces.findViewById(R.id.gridview);
        await(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());   // the stopped scene is not offered
        // Clicks position 1; the activity finishes and returns the chosen space as a serializable
        // map whose fileUrl is the file name.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertTrue(spaces.isFinishing());
        assertEquals("bedroom.png", ((Map) shadowOf(spaces).getResultIntent().getSerializableExtra("space")).get("fileUrl"));

        // Handing the result back starts the download of the new scene, which is why the next line
        // waits.
        shadowOf(activity).receiveResult(toSpaces, Activity.RESULT_OK, shadowOf(spaces).getResultIntent());
        // the downloaded 108x69 scene takes the high-light place; the low-light scene stays
        await(() -> shown(activity, R.id.imageh).getWidth() == 108);
        assertNear(0xFFC8E6C9, shown(activity, R.id.imageh).getPixel(0, 0));
        assertEquals(960, shown(activity, R.id.imagel).getWidth());
    }

    @Test
    public void sharingStoresPicturesAndPageAndShowsTheQrCode() throws Exception {
        // The name holds markup so the page can be checked for escaping; it is cleared at the end
        // of the test.
        StaticVariable.setUserInfo(JSONObject.parseObject("{\"name\":\"<b>李</b>\"}"));
        SimulationActivity activity = open();
        tap(activity.findViewById(R.id.btn_share));
        // The QR dialog appears under tag qccode only after the uploads are done.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("qccode") != null);

        // Ordered by key, 3366CC.html sorts before the two scene pictures, which gives the three
        // rows checked below.
        List<JSONObject> stored = Backend.rows("select ObjectKey, Data from Oss_Object where Bucket = ? order by ObjectKey", "example-bucket");
        assertEquals("SmartColor/02/Simulation/3366CC.html", stored.get(0).getString("objectKey"));
        assertEquals("SmartColor/02/Simulation/highlightscene_3366CC.jpg", stored.get(1).getString("objectKey"));
        assertEquals("SmartColor/02/Simulation/lowlightscene_3366CC.jpg", stored.get(2).getString("objectKey"));

        // the QR code's link brings the stored page, every placeholder filled
        DialogFragment qr = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("qccode");
        // The link comes from the dialog's shareUrl argument and is fetched with the JDK's HTTP
        // client.
        HttpURLConnection conn = (HttpURLConnection) new URL(qr.getArguments().getString("shareUrl")).openConnection();
        assertEquals(200, conn.getResponseCode());
        String page;
        try (InputStream in = conn.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page links the high-light picture by its relative name, shows the colour, keeps no
        // {# placeholder and shows the user's name with its angle brackets escaped.
        assertTrue(page.contains("src=\"highlightscene_3366CC.jpg\""));
        assertTrue(page.contains("#3366CC"));
        assertFalse(page.contains("{#"));
        assertTrue(page.contains("&lt;b&gt;李&lt;/b&gt;"));
        StaticVariable.setUserInfo(null);
    }

    /** the screen goes away while the pictures upload, then again while the page uploads: the share goes on when it comes back */
    @Test
    public void sharingGoesOnWhenTheScreenComesBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimulationActivity.class).putExtra("color", 0xFF3366CC);
        // Like open, but the controller is kept so the lifecycle can be stepped while the share
        // runs.
        ActivityController<SimulationActivity> controller = Robolectric.buildActivity(SimulationActivity.class, intent).setup();
        SimulationActivity activity = controller.get();
        await(() -> activity.findViewById(R.id.frameview).getVisibility() == View.VISIBLE);
        // The click goes straight to performClick, so the 800 ms guard is waited out first.
        Thread.sleep(850);
        activity.findViewById(R.id.btn_share).performClick();
        // Stopped right after the click, so the pictures upload while the screen is in the
        // background.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // Two rows mean both pictures are stored and the page not yet.
        await(() -> stored() == 2);
        // The pause gives work on other threads time to post to the main looper, and the idle runs
        // it while the activity is still stopped.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        controller.start().resume();
        // Resumed and then stopped again at once, so the page upload also ends while the screen is
        // away.
        controller.pause().saveInstanceState(new Bundle()).stop();
        await(() -> stored() == 3);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        controller.start().resume();
        // Only after the last resume does the share finish and the dialog show.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("qccode") != null);
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("qccode")).getDialog().isShowing());
    }

    private static int stored() {
        try {
            // A BooleanSupplier cannot throw checked exceptions, so a failure of Backend.rows
            // turns into an AssertionError.
            return Backend.rows("select ObjectKey from Oss_Object where Bucket = ?", "example-bucket").size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void tap(View v) throws InterruptedException {
        // Waits past the 800 ms click guard, then runs what the click posted.
        Thread.sleep(850);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !cond.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The latest toast text is added to the failure message, to show what the screen reported.
        assertTrue("condition not reached " + ShadowToast.getTextOfLatestToast(), cond.getAsBoolean());
    }
}
