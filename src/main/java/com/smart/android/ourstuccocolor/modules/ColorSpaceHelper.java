/*
 * Converts colors between sRGB channels (0..255), packed ARGB ints, hex strings, Lab, HSB, HSL and
 * CMYK, and measures Lab distances with CIEDE2000 and CMC. Most conversions chain a few core
 * steps. A packed int becomes RGB by bit shifts, RGB becomes Lab through linearisation and the
 * sRGB matrix, and Lab goes back through the inverse matrix with clamping. All Lab work uses the
 * static, publicly writable white point illuminant, which ColorCard and ClassFun also read, so
 * changing it changes every later conversion.
 */
package com.smart.android.ourstuccocolor.modules;

import com.smart.android.ourstuccocolor.colorspace.CMYK;
import com.smart.android.ourstuccocolor.colorspace.HSB;
import com.smart.android.ourstuccocolor.colorspace.HSL;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.colorspace.RGB;
import com.smart.android.ourstuccocolor.colorspace.XYZ;

/**
 * 颜色空间转换（sRGB，D65 白点）与色差公式（CIEDE2000、CMC l:c）
 */
public class ColorSpaceHelper {
    /**
     * D65 white, with Y normalised to 1.
     */
    public static XYZ illuminant = new XYZ(0.95047, 1.0, 1.08883);
    /**
     * A label handed to every RGB this class creates.
     */
    public static String colorSpace = "sRGB";

    private static ColorSpaceHelper instance;

    public static synchronized ColorSpaceHelper getInstance() {
        if (instance == null) {
            instance = new ColorSpaceHelper();
        }
        return instance;
    }

    // ---------- RGB <-> LAB ----------
    public LAB Rgb2Lab(RGB rgb) {
        // Channels are expected in 0..255. Example: white 255,255,255 linearises to 1,1,1, giving
        // XYZ 0.95047, 1.0000001, 1.08883, which equals the illuminant, so the result is about
        // L=100, a=0, b=0.
        double r = linear(rgb.getR() / 255.0), g = linear(rgb.getG() / 255.0), b = linear(rgb.getB() / 255.0);
        double x = 0.4124564 * r + 0.3575761 * g + 0.1804375 * b;
        double y = 0.2126729 * r + 0.7151522 * g + 0.0721750 * b;
        double z = 0.0193339 * r + 0.1191920 * g + 0.9503041 * b;
        double fx = f(x / illuminant.getX()), fy = f(y / illuminant.getY()), fz = f(z / illuminant.getZ());
        return new LAB(illuminant, 116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz));
    }

    public RGB Lab2Rgb(LAB lab) {
        XYZ xyz = lab.toXYZ();
        double x = xyz.getX(), y = xyz.getY(), z = xyz.getZ();
        double r = 3.2404542 * x - 1.5371385 * y - 0.4985314 * z;
        double g = -0.9692660 * x + 1.8760108 * y + 0.0415560 * z;
        double b = 0.0556434 * x - 0.2040259 * y + 1.0572252 * z;
        // channel clamps each value to 0..255 without rounding, so out-of-gamut Lab colors land on
        // the nearest edge per channel; rounding happens later in Rgb2Color.
        return new RGB(colorSpace, channel(r), channel(g), channel(b));
    }

    private static double linear(double c) {
        // Removes the sRGB gamma: linear below 0.04045, power 2.4 above.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double channel(double c) {
        // Inverse of linear, then scaled to 0..255 and clamped.
        c = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
        return Math.min(255, Math.max(0, c * 255));
    }

    private static double f(double t) {
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }

    // ---------- int 颜色 / 十六进制 ----------
    public RGB Color2Rgb(int color) {
        // Alpha is dropped. Example: 0xFF336699 gives 51, 102, 153.
        return new RGB(colorSpace, (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
    }

    public int Rgb2Color(RGB rgb) {
        // Alpha is forced to opaque; channels must already lie in 0..255, as Lab2Rgb ensures, or
        // they would spill into neighbouring bytes.
        return 0xff000000 | ((int) Math.round(rgb.getR()) << 16) | ((int) Math.round(rgb.getG()) << 8) | (int) Math.round(rgb.getB());
    }

    public LAB Color2Lab(int color) {
        return Rgb2Lab(Color2Rgb(color));
    }

    public int Lab2Color(LAB lab) {
        return Rgb2Color(Lab2Rgb(lab));
    }

    public String Color2String(int color) {
        // Masks off alpha and prints six uppercase hex digits: 0xFF336699 becomes "#336699".
        return String.format("#%06X", color & 0xffffff);
    }

    public String Rgb2String(RGB rgb) {
        return Color2String(Rgb2Color(rgb));
    }

    public String Lab2String(LAB lab) {
        return Color2String(Lab2Color(lab));
    }

    public int String2Color(String hex) {
        // Accepts an optional leading #, parses the rest as hex and forces opaque alpha, so
        // "336699" becomes 0xFF336699. Non-hex text, or eight digits above 7FFFFFFF, makes
        // Integer.parseInt throw NumberFormatException.
        return 0xff000000 | Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
    }

    public RGB String2Rgb(String hex) {
        return Color2Rgb(String2Color(hex));
    }

    public LAB String2Lab(String hex) {
        return Color2Lab(String2Color(hex));
    }

    // ---------- HSB / HSL / CMYK ----------
    public HSB Color2Hsb(int color) {
        return Rgb2Hsb(Color2Rgb(color));
    }

    public HSB Lab2Hsb(LAB lab) {
        return Rgb2Hsb(Lab2Rgb(lab));
    }

    private HSB Rgb2Hsb(RGB rgb) {
        double r = rgb.getR() / 255, g = rgb.getG() / 255, b = rgb.getB() / 255;
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        // Saturation is 0 for black, where max is 0, to avoid dividing by zero; brightness is the
        // largest channel.
        return new HSB(hue(r, g, b, max, min), max == 0 ? 0 : (max - min) / max, max);
    }

    public HSL Rgb2Hsl(RGB rgb) {
        double r = rgb.getR() / 255, g = rgb.getG() / 255, b = rgb.getB() / 255;
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        double l = (max + min) / 2;
        // Grey (max equal to min) gets saturation 0, which also covers pure white and pure black,
        // where the denominator would be 0.
        double s = max == min ? 0 : (max - min) / (1 - Math.abs(2 * l - 1));
        return new HSL(hue(r, g, b, max, min), s, l);
    }

    private static double hue(double r, double g, double b, double max, double min) {
        double d = max - min;
        // Grey has no hue and returns 0.
        if (d == 0) return 0;
        double h;
        if (max == r) h = (g - b) / d;
        else if (max == g) h = (b - r) / d + 2;
        else h = (r - g) / d + 4;
        h *= 60;
        // Hue in degrees 0..360, taken from the sector of the largest channel. Example: pure blue
        // gives (0-0)/1+4 = 4, times 60 = 240; r=1, g=0, b=0.5 gives -0.5×60 = -30, wrapped to
        // 330.
        return h < 0 ? h + 360 : h;
    }

    public CMYK Rgb2Cmyk(RGB rgb) {
        double r = rgb.getR() / 255, g = rgb.getG() / 255, b = rgb.getB() / 255;
        double k = 1 - Math.max(r, Math.max(g, b));
        // Pure black would make 1-k zero, so it returns K=100 directly. Values are percentages;
        // pure red gives C=0, M=100, Y=100, K=0.
        if (k >= 1) return new CMYK(0, 0, 0, 100);
        return new CMYK((1 - r - k) / (1 - k) * 100, (1 - g - k) / (1 - k) * 100, (1 - b - k) / (1 - k) * 100, k * 100);
    }

    // ---------- 色差 ----------
    public double DeltaE2000(LAB lab1, LAB lab2) {
        double l1 = lab1.getL(), a1 = lab1.getA(), b1 = lab1.getB();
        double l2 = lab2.getL(), a2 = lab2.getA(), b2 = lab2.getB();
        double cMean = (Math.hypot(a1, b1) + Math.hypot(a2, b2)) / 2;
        double c7 = Math.pow(cMean, 7);
        // G stretches a* most for near-neutral colors (0.5 at mean chroma 0, about 0.146 at 25)
        // and falls toward 0 as mean chroma rises.
        double g = 0.5 * (1 - Math.sqrt(c7 / (c7 + Math.pow(25, 7))));
        double ap1 = a1 * (1 + g), ap2 = a2 * (1 + g);
        double cp1 = Math.hypot(ap1, b1), cp2 = Math.hypot(ap2, b2);
        // Hue is undefined at zero chroma and is set to 0.
        double hp1 = cp1 == 0 ? 0 : deg(Math.atan2(b1, ap1));
        double hp2 = cp2 == 0 ? 0 : deg(Math.atan2(b2, ap2));
        double dL = l2 - l1, dC = cp2 - cp1;
        double dh = 0;
        if (cp1 * cp2 != 0) {
            dh = hp2 - hp1;
            // Takes the shorter way round the hue circle, so 350° and 10° differ by 20°, not 340°.
            if (dh > 180) dh -= 360;
            else if (dh < -180) dh += 360;
        }
        double dH = 2 * Math.sqrt(cp1 * cp2) * Math.sin(Math.toRadians(dh / 2));
        double lMean = (l1 + l2) / 2, cpMean = (cp1 + cp2) / 2;
        double hMean = hp1 + hp2;
        if (cp1 * cp2 != 0) {
            // The mean hue is also taken the short way: 350° and 10° average to 0°, not 180°; when
            // either chroma is zero the plain sum is kept.
            if (Math.abs(hp1 - hp2) <= 180) hMean /= 2;
            else hMean = hMean < 360 ? (hMean + 360) / 2 : (hMean - 360) / 2;
        }
        double t = 1 - 0.17 * Math.cos(Math.toRadians(hMean - 30)) + 0.24 * Math.cos(Math.toRadians(2 * hMean))
                + 0.32 * Math.cos(Math.toRadians(3 * hMean + 6)) - 0.20 * Math.cos(Math.toRadians(4 * hMean - 63));
        double dTheta = 30 * Math.exp(-Math.pow((hMean - 275) / 25, 2));
        double cp7 = Math.pow(cpMean, 7);
        double rc = 2 * Math.sqrt(cp7 / (cp7 + Math.pow(25, 7)));
        double l50 = (lMean - 50) * (lMean - 50);
        double sl = 1 + 0.015 * l50 / Math.sqrt(20 + l50);
        double sc = 1 + 0.045 * cpMean;
        double sh = 1 + 0.015 * cpMean * t;
        // Rotation term that couples chroma and hue differences; it matters only near hue 275°,
        // where dTheta is large.
        double rt = -Math.sin(Math.toRadians(2 * dTheta)) * rc;
        double tl = dL / sl, tc = dC / sc, th = dH / sh;
        // Weights kL, kC and kH are all 1; identical colors give 0.
        return Math.sqrt(tl * tl + tc * tc + th * th + rt * tc * th);
    }

    private static double deg(double rad) {
        double d = Math.toDegrees(rad);
        // atan2 returns -180..180; this shifts it to 0..360.
        return d < 0 ? d + 360 : d;
    }

    /** CMC(1.4:1)，lab1 为标准 */
    public double DeltaCMC14(LAB lab1, LAB lab2) {
        return deltaCMC(lab1, lab2, 1.4, 1);
    }

    /** CMC(2:1)，lab1 为标准 */
    public double DeltaCMC21(LAB lab1, LAB lab2) {
        return deltaCMC(lab1, lab2, 2, 1);
    }

    private double deltaCMC(LAB std, LAB smp, double l, double c) {
        double l1 = std.getL(), c1 = Math.hypot(std.getA(), std.getB()), c2 = Math.hypot(smp.getA(), smp.getB());
        double h1 = deg(Math.atan2(std.getB(), std.getA()));
        double dL = l1 - smp.getL(), dC = c1 - c2;
        double da = std.getA() - smp.getA(), db = std.getB() - smp.getB();
        double dH2 = Math.max(0, da * da + db * db - dC * dC);
        // Below L=16 the lightness weight is a fixed 0.511. Example at L=50: 2.04875/1.8825 ≈
        // 1.088, so a lightness step of 4 counts 4/(2×1.088) ≈ 1.84 in CMC(2:1) and ≈ 2.63 in
        // CMC(1.4:1).
        double sl = l1 < 16 ? 0.511 : 0.040975 * l1 / (1 + 0.01765 * l1);
        double sc = 0.0638 * c1 / (1 + 0.0131 * c1) + 0.638;
        double f = Math.sqrt(Math.pow(c1, 4) / (Math.pow(c1, 4) + 1900));
        // The hue term depends on the standard's hue, with a different cosine form inside
        // 164..345°; every weight comes from the standard, so swapping the arguments can change
        // the result.
        double t = (h1 >= 164 && h1 <= 345) ? 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168)))
                : 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h1 + 35)));
        double sh = sc * (f * t + 1 - f);
        double tl = dL / (l * sl), tc = dC / (c * sc);
        return Math.sqrt(tl * tl + tc * tc + dH2 / (sh * sh));
    }
}
