/*
 * Holds hue, saturation and lightness as final values fixed at construction; nothing checks their
 * ranges, so callers must keep them within the documented bounds.
 */
package com.smart.android.ourstuccocolor.colorspace;

/**
 * HSL，H 为 0~360 度，S、L 为 0~1
 */
public class HSL {
    private final double h;
    private final double s;
    private final double l;

    public HSL(double h, double s, double l) {
        this.h = h;
        this.s = s;
        this.l = l;
    }

    public double getH() {
        return h;
    }

    public double getS() {
        return s;
    }

    public double getL() {
        return l;
    }
}
