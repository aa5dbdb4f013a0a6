/*
 * Drives MainActivity and the colour-picking activities under Robolectric to check that colours
 * taken from album pictures, camera photos, automatic analysis, the camera view and the colour
 * wheel reach the measure page and the history table. setUp grants camera and image permissions,
 * builds one MainActivity and marks the colour card ready, and every helper works on that
 * instance. picture writes a striped PNG that is handed back as the album's or camera's result.
 * pickMethod, albumReturns, touch and tap work the screen, and idle or await run the paused main
 * looper so that posted work is done before each check.
 */
package com.smart.android.ourstuccocolor.pictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.smart.android.ourstuccocolor.CameraPreviewActivity;
import com.smart.android.ourstuccocolor.MainActivity;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.fragment.ManualAutoColorFragment;
import com.smart.android.ourstuccocolor.fragment.ManualPickPictureFragment;
import com.smart.android.ourstuccocolor.fragment.MeasureFragment;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;
import com.smart.android.ourstuccocolor.modules.StaticVariable;
import com.smart.android.ourstuccocolor.whatcolor.CameraPickColorActivity;
import com.smart.android.ourstuccocolor.whatcolor.ColorPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Colours from pictures (album, camera photo), automatic analysis, camera and colour-wheel pickers. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
    /**
     * Built afresh in setUp for each test; pickMethod, albumReturns and fragment all act on it,
     * and the pages each test opens are looked up in its fragment manager.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Granted before MainActivity is built, so both permissions are already held when its
        // camera and album choices are used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after the activity is built and before any colour is picked; every test here runs
        // with the colour card counted as ready.
        StaticVariable.setIsColorCardReady(true);
    }

    /** a PNG of vertical stripes: widths[i] columns of colours[i], 20 rows */
    private static File picture(int[] widths, int[] colours) throws Exception {
        // The image width is the sum of the stripe widths, so {10, 10} gives a 20x20 picture.
        int w = 0;
        for (int x : widths) w += x;
        BufferedImage img = new BufferedImage(w, 20, BufferedImage.TYPE_INT_ARGB);
        // x0 is the first column of stripe i; in x0 += widths[i++], widths[i] is read before i
        // moves on, so the stripes follow each other with no gap. With {45, 15, 30, 10} the
        // stripes start at columns 0, 45, 60 and 90.
        for (int i = 0, x0 = 0; i < widths.length; x0 += widths[i++])
            for (int x = x0; x < x0 + widths[i]; x++)
                for (int y = 0; y < 20; y++) img.setRGB(x, y, colours[i]);
        // createTempFile picks a unique name, so each call writes its own file.
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(img, "png", file);
        return file;
    }

    /** presses a picture button of tab 0 and picks the sheet's item (0 camera, 1 album) */
    private void pickMethod(int button, int sheetItem) {
        // The click opens a sheet dialog, and idle lets it show before getLatestAlertDialog reads
        // it; the item click then has to be idled too before its intent can be read.
        main.findViewById(button).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(sheetItem);
        idle();
    }

    /** hands the album's answer to the picker the app started */
    private void albumReturns(File file) {
        // Must follow pickMethod with the album item, since it takes the intent the activity
        // started for a result and checks that it is the system photo picker.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        // Replies to that same intent with RESULT_OK and a file URI, as the picker would; the idle
        // lets the fragment that shows the picture open.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void pickPointFromAlbumPictureThenSearch() throws Exception {
        // btn_pick with item 1 takes the picture from the album.
        pickMethod(R.id.btn_pick, 1);
        albumReturns(picture(new int[]{10, 10}, new int[]{0xFF3366CC, 0xFFCC6633}));
        ManualPickPictureFragment pick = fragment(ManualPickPictureFragment.class);
        View root = pick.getView();
        // No point is chosen yet, so a tap on the layout does not search; it only shows the toast
        // checked below.
        tap(root.findViewById(R.id.bglayout));
        assertEquals("请移动白点选取颜色！", ShadowToast.getTextOfLatestToast());

        View picker = root.findViewById(R.id.imageView);
        // the picture is shown fitted and centred: a point left of the centre lies on the first stripe
        touch(picker, picker.getWidth() / 2f - picker.getWidth() / 8f, picker.getHeight() / 2f);
        // The first stripe is 0xFF3366CC, which in decimal is 51, 102, 204.
        assertEquals("RGB [51, 102, 204]", ((TextView) root.findViewById(R.id.textrgb)).getText().toString());
        assertEquals("Hex #3366CC", ((TextView) root.findViewById(R.id.texthex)).getText().toString());
        // Counted before the search, so the check below sees exactly one new history row whatever
        // earlier runs stored.
        int before = SqlLiteHelper.getInstance(main).getHistoryList().size();
        // The second tap, now with a point chosen, opens MeasureFragment and stores the search in
        // the history.
        tap(root.findViewById(R.id.bglayout));
        assertNotNull(fragment(MeasureFragment.class));
        assertEquals(before + 1, SqlLiteHelper.getInstance(main).getHistoryList().size());
        // The newest row comes first in the list; its Source names the pick-from-picture route.
        assertEquals("效果图选点取色", SqlLiteHelper.getInstance(main).getHistoryList().get(0).getString("Source"));
    }

    @Test
    public void autoAnalysisGivesAreasLargestFirstWithoutWhiteAndBlack() throws Exception {
        // btn_auto with item 1 sends the album picture to automatic analysis.
        pickMethod(R.id.btn_auto, 1);
        // red 45 %, white 15 %, blue 30 %, black 10 %
        albumReturns(picture(new int[]{45, 15, 30, 10}, new int[]{0xFFD03020, 0xFFFAFAFA, 0xFF2040C0, 0xFF050505}));
        // The analysis result comes later, so the test waits for the fragment to have a view and
        // for its holder to get at least one swatch.
        await(() -> fragment(ManualAutoColorFragment.class) != null
                && ((LinearLayout) fragment(ManualAutoColorFragment.class).getView().findViewById(R.id.result_color_holder)).getChildCount() > 0);
        View root = fragment(ManualAutoColorFragment.class).getView();
        LinearLayout holder = root.findViewById(R.id.result_color_holder);
        // Of the four stripes only red and blue are left once white and black are dropped, so
        // there are two swatches; red, at 45 of the 100 columns, is first and starts selected.
        assertEquals(2, holder.getChildCount());
        assertEquals("Hex #D03020", ((TextView) root.findViewById(R.id.texthex)).getText().toString());
        holder.getChildAt(1).performClick();
        assertEquals("Hex #2040C0", ((TextView) root.findViewById(R.id.texthex)).getText().toString());

        // A long click asks to remove the swatch, and the positive button confirms; removing red
        // leaves blue as the only swatch, still selected.
        holder.getChildAt(0).performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, holder.getChildCount());
        assertEquals("Hex #2040C0", ((TextView) root.findViewById(R.id.texthex)).getText().toString());
        // tap waits past the click listener's 800 ms guard before clicking, so this click is not
        // ignored.
        tap(root.findViewById(R.id.linecolor));
        assertNotNull(fragment(MeasureFragment.class));
        assertEquals("图片自动分析", SqlLiteHelper.getInstance(main).getHistoryList().get(0).getString("Source"));
    }

    @Test
    public void onlyWhiteAndBlackClosesTheAnalysis() throws Exception {
        pickMethod(R.id.btn_auto, 1);
        // Only white and black, so after they are dropped the analysis has no colour to show.
        albumReturns(picture(new int[]{10, 10}, new int[]{0xFFFFFFFF, 0xFF000000}));
        // The toast comes after the analysis finishes, so await polls for it; by then no
        // ManualAutoColorFragment has a view.
        await(() -> "您选择的图片没有可用颜色".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, fragment(ManualAutoColorFragment.class));
    }

    @Test
    public void cameraPhotoHandedBackOpensThePicture() throws Exception {
        // Item 0 takes a photo, which goes through CameraPreviewActivity rather than straight to
        // the system camera.
        pickMethod(R.id.btn_pick, 0);
        Intent toCamera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CameraPreviewActivity.class.getName(), toCamera.getComponent().getClassName());

        // Built with the intent MainActivity sent; on setup it starts the system capture intent
        // checked below.
        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, toCamera).setup().get();
        Intent capture = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the system camera writes the photo into the app's file behind EXTRA_OUTPUT
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo file is rebuilt from the cache dir's photos folder and the URI's last segment,
        // and a one-colour picture is copied there before the capture result arrives.
        File photo = new File(new File(preview.getCacheDir(), "photos"), output.getLastPathSegment());
        java.nio.file.Files.copy(picture(new int[]{20}, new int[]{0xFF40A060}).toPath(), photo.toPath());
        // The data is null, as the camera returns none when writing to EXTRA_OUTPUT; the preview
        // then finishes with RESULT_OK.
        shadowOf(preview).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        // The preview's result intent goes back to MainActivity as the answer to toCamera, which
        // opens the photo in ManualPickPictureFragment.
        shadowOf(main).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        idle();
        View picker = fragment(ManualPickPictureFragment.class).getView().findViewById(R.id.imageView);
        // The photo is one colour, so the centre point reads 40A060.
        touch(picker, picker.getWidth() / 2f, picker.getHeight() / 2f);
        assertEquals("Hex #40A060", ((TextView) fragment(ManualPickPictureFragment.class).getView().findViewById(R.id.texthex)).getText().toString());
    }

    @Test
    public void colourWheelPickSearchesInMain() throws Exception {
        // The wheel is started on its own, yet its search is checked on main below.
        ColorPickerActivity wheel = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
        View cpv = wheel.findViewById(R.id.cpv_color);
        // right of the centre, at the rim: pure red
        touch(cpv, cpv.getWidth() / 2f + Math.min(cpv.getWidth(), cpv.getHeight()) / 2f, cpv.getHeight() / 2f);
        // FF0000 in hex is 255, 0, 0 in the RGB text.
        assertEquals("Hex #FF0000", ((TextView) wheel.findViewById(R.id.textHex)).getText().toString());
        assertEquals("RGB [255, 0, 0]", ((TextView) wheel.findViewById(R.id.textRgb)).getText().toString());
        // Searching from the wheel shows MeasureFragment in main and finishes the wheel.
        tap(wheel.findViewById(R.id.lineInfo));
        assertNotNull(fragment(MeasureFragment.class));
        assertTrue(wheel.isFinishing());
    }

    @Test
    public void cameraPickSearchesInMainAndRefusesBlack() throws Exception {
        CameraPickColorActivity camera = Robolectric.buildActivity(CameraPickColorActivity.class).setup().get();
        // colorSelected is called directly with black, so the share button meets a black colour
        // and refuses it with the toast below.
        camera.colorSelected(0xFF000000);
        tap(camera.findViewById(R.id.btn_share));
        assertEquals("请移动白点选取非黑色的颜色！", ShadowToast.getTextOfLatestToast());

        View preview = camera.findViewById(R.id.camera_view);
        // A touch on the preview picks a new colour in place of black, so the detail line then
        // searches.
        touch(preview, preview.getWidth() / 2f, preview.getHeight() / 2f);
        assertEquals("Hex #9E9E9E", ((TextView) camera.findViewById(R.id.textHex)).getText().toString());
        tap(camera.findViewById(R.id.linedetail));
        assertNotNull(fragment(MeasureFragment.class));
        // The newest history row names the camera route as its Source.
        assertEquals("相机实景取色", SqlLiteHelper.getInstance(main).getHistoryList().get(0).getString("Source"));
    }

    /**
     * Down and up at one point, 10 ms apart, share one down time so the view sees a single press;
     * the idle runs whatever the listener posted.
     */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** a click on a view whose listener ignores clicks less than 800 ms apart */
    private static void tap(View v) throws InterruptedException {
        // 850 ms is just over the 800 ms guard, so each tap counts even right after another click.
        Thread.sleep(850);
        v.performClick();
        idle();
    }

    private static void idle() {
        // Runs every task already due on the main looper, which Robolectric keeps paused.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls cond for up to 15 s of real time, moving the main looper clock 100 ms per round so
     * timers and results posted from other threads run; fails if cond is still false at the end.
     */
    private static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !cond.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not reached", cond.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first fragment of the type that has a view, which skips ones whose view is
        // gone; returns null when none has one, as onlyWhiteAndBlackClosesTheAnalysis expects.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return (T) f;
            }
        }
        return null;
    }
}
