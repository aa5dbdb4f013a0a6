/*
 * Drives PaletteFragment and PaletteDetailFragment against Backend: creating, refreshing, paging
 * and searching palettes, renaming and editing one, and handling its picture. Pictures go through
 * the album picker, are stored as Oss_Object rows and are fetched back by URL. A palette can be
 * cloned with its picture, deleted with its stored objects, and shared as an HTML page shown with
 * a QR dialog. Backend rows are queried to confirm each change, and page() fetches the shared page
 * of palette PM001.
 */
package com.smart.android.ourstuccocolor.palettes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.backend.Backend;
import com.smart.android.ourstuccocolor.fragment.PaletteDetailFragment;
import com.smart.android.ourstuccocolor.fragment.PaletteFragment;
import com.smart.android.ourstuccocolor.fragment.ShareAsQcCodeFragment;
import com.smart.android.ourstuccocolor.fragment.SharePaletteFragment;
import com.smart.android.ourstuccocolor.modules.ClassFun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import scut.carson_ho.searchview.SearchView;

@RunWith(RobolectricTestRunner.class)
public class PaletteTest extends PaletteTestBase {

    /**
     * Colour rows in addPalette's order: sample name, L, a, b, card id.
     */
    private static final Object[] WHITE = {"OC-103", 91.88, 1.74, 8.27, 3};
    private static final Object[] OLIVE = {"OC-102", 45.0, -10.2, 30.8, 2};

    @Test
    public void createThenRefreshLoadMoreAndSearchByName() throws Exception {
        PaletteFragment f = openPaletteTab();
        GridView grid = f.getView().findViewById(R.id.gridview);

        // The right nav button asks for a name, and input answers the dialog to create the
        // palette.
        f.getView().findViewById(R.id.btn_nav_right).performClick();
        input("客厅");
        await(() -> grid.getAdapter().getCount() == 1);
        assertEquals("客厅", itemText(grid, 0, R.id.textname));

        // Sixteen more palettes make seventeen in all for the paging checks.
        for (int i = 1; i <= 16; i++) {
            addPalette("PM9" + i, "书房" + i);
        }
        SmartRefreshLayout refresh = f.getView().findViewById(R.id.refreshLayout);
        refresh.autoRefresh();
        // A refresh shows the first page of 15, led by the palette inserted last.
        await(() -> grid.getAdapter().getCount() == 15);
        assertEquals("书房16", itemText(grid, 0, R.id.textname));
        // Loading more appends the remaining two, giving 17.
        refresh.autoLoadMore();
        await(() -> grid.getAdapter().getCount() == 17);

        // The first press shows the search field and the second runs the search with the typed
        // keyword.
        f.getView().findViewById(R.id.btn_nav_left).performClick();
        SearchView search = f.getView().findViewById(R.id.search_view);
        ((EditText) ((ViewGroup) search.getChildAt(0)).getChildAt(1)).setText("客厅");
        f.getView().findViewById(R.id.btn_nav_left).performClick();
        await(() -> grid.getAdapter().getCount() == 1);
        assertEquals("客厅", itemText(grid, 0, R.id.textname));

        // the filter's own quote # in a keyword is searched for as a character
        addPalette("PM990", "1#书房");
        // The same show, type and run order is repeated for the keyword with #.
        f.getView().findViewById(R.id.btn_nav_left).performClick();
        ((EditText) ((ViewGroup) search.getChildAt(0)).getChildAt(1)).setText("1#");
        f.getView().findViewById(R.id.btn_nav_left).performClick();
        await(() -> grid.getAdapter().getCount() == 1 && itemText(grid, 0, R.id.textname).equals("1#书房"));
    }

    @Test
    public void detailRenamesMarksAppliedObjectDeletesColourAndSavesRemark() throws Exception {
        addPalette("PM001", "客厅", WHITE, OLIVE);
        PaletteDetailFragment d = openDetail("客厅", 1);
        GridView grid = d.getView().findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());

        // Renaming answers the name dialog; the saved name is then read back from App_PaletteMain.
        d.getView().findViewById(R.id.btn_rename).performClick();
        input("卧室");
        await(() -> "保存调色板成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("卧室", rows("select Name from App_PaletteMain").get(0).getString("name"));

        // Tapping the first colour opens a sheet whose item 0 sets that colour's remark, checked
        // on OC-103.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        sheetItem(0);
        await(() -> rows("select Remark from App_PaletteSub where SampleName = ?", "OC-103").get(0).getString("remark").equals("墙身"));

        // Delete mode comes first, then the second colour is tapped and the removal confirmed,
        // leaving one row.
        d.getView().findViewById(R.id.btn_delecoloritem).performClick();
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        confirm();
        await(() -> grid.getAdapter().getCount() == 1);
        assertEquals(1, rows("select ID from App_PaletteSub").size());

        ((EditText) d.getView().findViewById(R.id.textremark)).setText("南向采光");
        // The remark typed in the field is saved when the page is left through the left nav
        // button.
        d.getView().findViewById(R.id.btn_nav_left).performClick();
        await(() -> "南向采光".equals(rows("select Remark from App_PaletteMain").get(0).getString("remark")));
    }

    @Test
    public void pictureUploadsShowsThenClonesWithPictureAndDeletes() throws Exception {
        addPalette("PM001", "客厅", WHITE);
        PaletteDetailFragment d = openDetail("客厅", 1);
        addPicture(d);
        // The stored FileUrl moves onto the image host once the upload finishes, and one object is
        // kept under the palette prefix.
        await(() -> !rows("select FileUrl from App_PaletteMain where FileUrl like ?", "https://images.example/%").isEmpty());
        String url = rows("select FileUrl from App_PaletteMain").get(0).getString("fileUrl");
        assertEquals(1, rows("select ID from Oss_Object where ObjectKey like ?", "SmartColor/02/paletten/%").size());
        // The stored url must be fetchable and return bytes.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
        ImageView picture = d.getView().findViewById(R.id.imageView);
        await(() -> picture.getDrawable() != null && "保存调色板成功！".equals(ShadowToast.getTextOfLatestToast()));

        // Sharing shows a SharePaletteFragment tagged "qccode", and the page it stores embeds the
        // picture by that url.
        d.getView().findViewById(R.id.btn_send).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("qccode") instanceof SharePaletteFragment);
        assertTrue(page().contains("<img class=\"picture\" src=\"" + url + "\""));
        ((SharePaletteFragment) activity.getSupportFragmentManager().findFragmentByTag("qccode")).dismiss();

        // A known value is saved before cloning; reading it back after the wait shows the clone
        // left it unchanged.
        ClassFun.getInstance().saveSharedPre(app, "lastSavePattanNum", "PM777");
        d.getView().findViewById(R.id.btn_copy).performClick();
        input("客厅二");
        // A second picture object appears because the clone copies the picture, and the clone
        // holds the one colour.
        await(() -> rows("select ID from Oss_Object where ObjectKey like ?", "SmartColor/02/paletten/%").size() == 2);
        await(() -> !rows("select FileUrl from App_PaletteMain where Name = ? and FileUrl like ?", "客厅二", "%.jpg").isEmpty());
        assertEquals(1, rows("select s.ID from App_PaletteSub s join App_PaletteMain m on m.ID = s.MainId where m.Name = ?", "客厅二").size());
        await(() -> fragment(PaletteDetailFragment.class) == null);
        // An extra half second lets any late write happen before the saved number is checked.
        long saved = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > saved);
        assertEquals("PM777", ClassFun.getInstance().readSharedPre(app, "lastSavePattanNum"));

        // Two palettes now share the tab, so openDetail waits for a count of 2 before opening the
        // original.
        openDetail("客厅", 2).getView().findViewById(R.id.btn_del).performClick();
        confirm();
        await(() -> rows("select ID from App_PaletteMain where Name = ?", "客厅").isEmpty());
        // The url with its first 23 characters removed is looked up as the object key, so deleting
        // the palette removes its picture object.
        await(() -> rows("select ID from Oss_Object where ObjectKey = ?", url.substring(23)).isEmpty());
    }

    @Test
    public void aNewPictureReplacesTheOldOneOnThePalettePage() throws Exception {
        addPalette("PM001", "客厅", WHITE);
        String old = "https://images.example/SmartColor/02/paletten/C000001/PM001-old.jpg";
        // An existing picture url is set so the upload below has an old picture to replace.
        Backend.exec("update App_PaletteMain set FileUrl = ?", old);
        PaletteDetailFragment d = openDetail("客厅", 1);
        GridView grid = d.getView().findViewById(R.id.gridview);
        // The adapter instance is kept, so a different one later shows the palette was saved and
        // shown again.
        Object shown = grid.getAdapter();
        addPicture(d);
        await(() -> grid.getAdapter() != shown); // the palette saved and shown again
        String url = rows("select FileUrl from App_PaletteMain").get(0).getString("fileUrl");
        // Fetching may fail until the page is rewritten, so any exception counts as not yet.
        await(() -> {
            try {
                return page().contains(url);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void deletingASharedPaletteTakesItsPageOffline() throws Exception {
        addPalette("PM001", "客厅", WHITE);
        // Marked as shared, with a page object stored under its key, so deleting the palette must
        // also remove that object.
        Backend.exec("update App_PaletteMain set IsShared = 1");
        String key = "SmartColor/02/Palette/C000001/PM001.html";
        Backend.exec("insert into Oss_Object (Bucket, ObjectKey, ContentType, Data, CreateTime) values (?, ?, ?, ?, ?)",
                "tutue-vr", key, "text/html", new byte[1], 0L);
        openDetail("客厅", 1).getView().findViewById(R.id.btn_del).performClick();
        confirm();
        await(() -> rows("select ID from Oss_Object where ObjectKey = ?", key).isEmpty());
    }

    /** picks a picture for the open palette from the album */
    private void addPicture(PaletteDetailFragment d) throws Exception {
        // Read permission is granted up front so the album choice goes straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File photo = new File(app.getFilesDir(), "photo.png");
        // A small 64 by 48 PNG written to app storage serves as the picked photo.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        d.getView().findViewById(R.id.btn_addPic).performClick();
        sheetItem(0);
        // The album item starts the image picker for a result, and the file URI is returned to the
        // activity as its data.
        Intent pick = started(MediaStore.ACTION_PICK_IMAGES).intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private static String page() throws Exception {
        // The page of palette PM001, read as UTF-8 text.
        try (InputStream in = new URL("http://vr.example/SmartColor/02/Palette/C000001/PM001.html").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shareStoresThePageFromTheTemplateAndShowsTheQrDialog() throws Exception {
        addPalette("PM001", "客厅", WHITE, OLIVE);
        PaletteDetailFragment d = openDetail("客厅", 1);

        d.getView().findViewById(R.id.btn_send).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("qccode") != null);
        ShareAsQcCodeFragment qr = (ShareAsQcCodeFragment) activity.getSupportFragmentManager().findFragmentByTag("qccode");
        // The dialog is awaited after the fragment because it is shown after the fragment is
        // added.
        await(() -> qr.getDialog() != null && qr.getDialog().isShowing());
        assertNotNull(((ImageView) qr.getDialog().findViewById(R.id.imageView_Qccode)).getDrawable());

        // The page shows the palette name as its heading and has a light swatch and "#2". No "{#"
        // remains, so none of the template's placeholders were left in.
        String page = page();
        assertTrue(page.contains("<h1>客厅</h1>"));
        assertTrue(page.contains("class=' swatch light'"));
        assertTrue(page.contains("#2"));
        assertFalse(page.contains("{#"));

        // Without the messaging app on the device, its button only shows a toast.
        qr.getDialog().findViewById(R.id.btn_wx).performClick();
        assertEquals("未安装微信，不能分享!", ShadowToast.getTextOfLatestToast());
    }
}
