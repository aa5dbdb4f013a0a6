/*
 * Inserts colour card rows straight into the local SQLite store through SqlLiteHelper, then checks
 * counting by card type, the hue-window query, lookup by name and deletion by card type. Each row
 * is built from LCh values turned into LAB, and the hue is also kept in its own H column.
 */
package com.smart.android.ourstuccocolor.colour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.robolectric.RuntimeEnvironment;

import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.SqlLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    /** Adds a colour card row the way a download stores it; hue given in degrees. */
    static void addCard(SqlLiteHelper db, String name, String cardType, double l, double c, double h) {
        // LCh is converted to LAB under the shared illuminant; the L, A and B columns take the LAB
        // values while H keeps the hue exactly as passed in.
        LAB lab = new LCHab(ColorSpaceHelper.illuminant, l, c, h).toLAB();
        ContentValues v = new ContentValues();
        // The ID is the name's hash masked to its low 16 bits, so it always falls in 0..65535.
        v.put("ID", name.hashCode() & 0xffff);
        v.put("Name", name);
        v.put("BrandName", "品牌" + cardType);
        v.put("CardTypeNum", cardType);
        v.put("CardTypeName", "色卡" + cardType);
        v.put("StopFlag", 0);
        v.put("L", lab.getL());
        v.put("A", lab.getA());
        v.put("B", lab.getB());
        v.put("H", h);
        db.getWritableDatabase().insert("ColorCard", null, v);
    }

    private static List<String> names(List<ColorCard> cards) {
        List<String> names = new ArrayList<>();
        for (ColorCard card : cards) {
            names.add(card.getName());
        }
        // Sorting makes the checks independent of row order, so the expected lists are in string
        // order, where "h355" comes before "h5".
        Collections.sort(names);
        return names;
    }

    @Test
    public void queryDataTakesTheHueWindowAcrossZero() {
        SqlLiteHelper db = SqlLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        addCard(db, "h355", "01", 50, 30, 355);
        addCard(db, "h5", "02", 50, 30, 5);
        addCard(db, "h20", "01", 50, 30, 20);
        addCard(db, "h180", "01", 50, 30, 180);
        assertEquals(4, db.getCounts(null));
        assertEquals(3, db.getCounts("01"));

        // queryData takes a centre hue and a half-width and wraps across 0: 358±10 spans 348..360
        // and 0..8, catching 355 and 5 but not 20.
        assertEquals(List.of("h355", "h5"), names(db.queryData("StopFlag=0", 358, 10)));
        assertEquals(List.of("h355", "h5"), names(db.queryData("StopFlag=0", 2, 10)));
        // 12±10 covers 2..22, so 5 and 20 come back while 355 does not.
        assertEquals(List.of("h20", "h5"), names(db.queryData("StopFlag=0", 12, 10)));
        // The extra CardTypeNum filter drops h5, which is type 02.
        assertEquals(List.of("h355"), names(db.queryData("StopFlag=0 and CardTypeNum in ('01')", 358, 10)));
        assertEquals(4, db.queryData("StopFlag=0", 90, 180).size());
        assertEquals("品牌02", db.getColorCard("h5").getBrandName());
        // Converting h5's stored LAB back to LCh recovers the 5° hue it was written with.
        assertEquals(5, LCHab.fromLAB(db.getColorCard("h5").getLab()).getH(), 1e-6);
        assertNull(db.getColorCard("none"));

        // Removing type 01 takes three of the four rows, leaving only h5.
        db.deleteAllColorCardData("01");
        assertEquals(1, db.getCounts(null));
    }
}
