/*
 * Checks the colour arithmetic of ColorSpaceHelper and ClassFun without any UI. It tests CIEDE2000
 * on reference pairs in both argument orders and conversions of known colours between hex, Lab,
 * LCh, HSB, HSL and CMYK. It also checks that LightCompensate's two directions invert each other
 * and that getDeltaList keeps only colours within tolerance, best first. Every Lab value is built
 * through lab() with ColorSpaceHelper.illuminant.
 */
package com.smart.android.ourstuccocolor.colour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.smart.android.ourstuccocolor.colorspace.CMYK;
import com.smart.android.ourstuccocolor.colorspace.HSB;
import com.smart.android.ourstuccocolor.colorspace.HSL;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.LCHab;
import com.smart.android.ourstuccocolor.colorspace.RGB;
import com.smart.android.ourstuccocolor.modules.ClassFun;
import com.smart.android.ourstuccocolor.modules.ColorCard;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColourScienceTest {
    private final ColorSpaceHelper helper = ColorSpaceHelper.getInstance();

    private static LAB lab(double l, double a, double b) {
        return new LAB(ColorSpaceHelper.illuminant, l, a, b);
    }

    /** Pairs from Sharma, Wu, Dalal: "The CIEDE2000 color-difference formula" (2005), table 1. */
    @Test
    public void deltaE2000MatchesPublishedPairs() {
        // Each row is L1, a1, b1, L2, a2, b2 and the expected difference. Both orders are asserted
        // to 1e-4, so any asymmetry in the formula would fail.
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
                {50, 2.5, 0, 73, 25, -18, 27.1492},
                {50, 2.5, 0, 56, -27, -3, 31.9030},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
        };
        for (double[] p : pairs) {
            assertEquals(p[6], helper.DeltaE2000(lab(p[0], p[1], p[2]), lab(p[3], p[4], p[5])), 1e-4);
            assertEquals(p[6], helper.DeltaE2000(lab(p[3], p[4], p[5]), lab(p[0], p[1], p[2])), 1e-4);
        }
    }

    @Test
    public void conversionsOfKnownColours() {
        LAB red = helper.String2Lab("FF0000");
        assertEquals(53.24, red.getL(), 0.01);
        assertEquals(80.09, red.getA(), 0.01);
        assertEquals(67.20, red.getB(), 0.01);
        // White maps to Y = 1.0, so XYZ is scaled with white at 1 rather than 100.
        assertEquals(1.0, helper.String2Lab("#FFFFFF").toXYZ().getY(), 1e-4);
        assertEquals("#FF0000", helper.Lab2String(red));
        // Hex goes to Lab and back, both directly and through LCh, and must return the same six
        // digits, including black and mid grey.
        for (String hex : Arrays.asList("#0DA945", "#123456", "#FEDCBA", "#000000", "#808080")) {
            assertEquals(hex, helper.Lab2String(helper.String2Lab(hex)));
            LAB back = LCHab.fromLAB(helper.String2Lab(hex)).toLAB();
            assertEquals(hex, helper.Lab2String(back));
        }
        // String2Color returns ARGB with alpha FF.
        assertEquals(0xFF0DA945, helper.String2Color("0DA945"));

        // FF8000 has G = 128, so hue is 128/255 × 60 ≈ 30.1. S and B are 1 and HSL lightness is
        // 0.5. CMYK magenta is 1 − 128/255 ≈ 0.498, which rounds to 50 in percent.
        RGB orange = helper.String2Rgb("FF8000");
        HSB hsb = helper.Color2Hsb(helper.Rgb2Color(orange));
        assertEquals(30.1, hsb.getH(), 0.1);
        assertEquals(1.0, hsb.getS(), 1e-9);
        assertEquals(1.0, hsb.getB(), 1e-9);
        HSL hsl = helper.Rgb2Hsl(orange);
        assertEquals(30.1, hsl.getH(), 0.1);
        assertEquals(1.0, hsl.getS(), 1e-9);
        assertEquals(0.5, hsl.getL(), 1e-9);
        CMYK cmyk = helper.Rgb2Cmyk(orange);
        assertEquals(0, Math.round(cmyk.getC()));
        assertEquals(50, Math.round(cmyk.getM()));
        assertEquals(100, Math.round(cmyk.getY()));
        assertEquals(0, Math.round(cmyk.getK()));
        assertEquals(100, Math.round(helper.Rgb2Cmyk(helper.String2Rgb("000000")).getK()));
        // a = −10 and b = −17.3205 point 60° past 180°, so the LCh hue must be 240.
        assertEquals(240.0, LCHab.fromLAB(lab(50, -10, -17.3205)).getH(), 0.01);
    }

    @Test
    public void lightCompensateDirectionsUndoEachOther() {
        ClassFun fun = ClassFun.getInstance();
        // A null Lab returns null rather than throwing.
        assertNull(fun.LightCompensate(null, true));
        LAB card = lab(62.5, 18.3, -24.1);
        LAB screen = fun.LightCompensate(card, true);
        LAB back = fun.LightCompensate(screen, false);
        assertEquals(card.getL(), back.getL(), 1e-4);
        assertEquals(card.getA(), back.getA(), 1e-4);
        assertEquals(card.getB(), back.getB(), 1e-4);
        // white stays white, a colour moves
        assertEquals(0, fun.LightCompensate(lab(100, 0, 0), true).getA(), 1e-3);
        assertEquals(true, helper.DeltaE2000(card, screen) > 0.5);
        // Angles wrap into 0 to 360: −10 becomes 350 and 370.33 becomes 10.33.
        assertEquals(350.0, fun.formatTo360(-10), 1e-9);
        assertEquals(10.33, fun.formatTo360(370.33), 1e-9);
    }

    @Test
    public void deltaListKeepsThoseUnderToleranceBestFirst() {
        // With tolerance 5, far (a + 30) is dropped, while near (a + 1) and mid (L + 2, a + 2, b −
        // 1) are kept, nearest first. Each kept card carries its ΔE2000 and ΔCMC2:1 from the
        // sample.
        ColorCard sample = card("sample", 50, 10, 10);
        List<ColorCard> list = ClassFun.getInstance().getDeltaList(sample, Arrays.asList(
                card("far", 50, 40, 10), card("near", 50, 11, 10), card("mid", 52, 12, 9)), 5);
        assertEquals(2, list.size());
        assertEquals("near", list.get(0).getName());
        assertEquals("mid", list.get(1).getName());
        assertEquals(helper.DeltaE2000(sample.getLab(), list.get(1).getLab()), list.get(1).getDeltaE(), 1e-9);
        assertEquals(helper.DeltaCMC21(sample.getLab(), list.get(1).getLab()), list.get(1).getDeltaCMC(), 1e-9);
        // A null candidate list gives an empty result, not null.
        assertEquals(0, ClassFun.getInstance().getDeltaList(sample, null, 5).size());
    }

    /**
     * Builds a named colour card from Lab values.
     */
    static ColorCard card(String name, double l, double a, double b) {
        ColorCard card = new ColorCard();
        card.setName(name);
        card.setLab(lab(l, a, b));
        return card;
    }
}
