/*
 * Polar form of LAB. fromLAB turns a and b into chroma and a hue angle, toLAB turns them back, and
 * both keep L and the illuminant unchanged.
 */
package com.smart.android.ourstuccocolor.colorspace;

/**
 * LCh(ab)，H 为 0~360 度
 */
public class LCHab {
    private final XYZ illuminant;
    private final double l;
    private final double c;
    private final double h;

    public LCHab(XYZ illuminant, double l, double c, double h) {
        this.illuminant = illuminant;
        this.l = l;
        this.c = c;
        this.h = h;
    }

    public static LCHab fromLAB(LAB lab) {
        // atan2 gives -180 to 180 degrees, so negative angles get 360 added to keep the hue in 0
        // to 360. Example: a=0, b=-10 gives -90, then 270, with chroma 10.
        double h = Math.toDegrees(Math.atan2(lab.getB(), lab.getA()));
        if (h < 0) h += 360;
        return new LCHab(lab.getIlluminant(), lab.getL(), Math.hypot(lab.getA(), lab.getB()), h);
    }

    public LAB toLAB() {
        double r = Math.toRadians(h);
        return new LAB(illuminant, l, c * Math.cos(r), c * Math.sin(r));
    }

    public XYZ getIlluminant() {
        return illuminant;
    }

    public double getL() {
        return l;
    }

    public double getC() {
        return c;
    }

    public double getH() {
        return h;
    }
}
