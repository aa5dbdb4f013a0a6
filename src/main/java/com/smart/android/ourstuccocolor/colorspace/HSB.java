/*
 * Holds hue, saturation and brightness as final values fixed at construction; nothing checks their
 * ranges, so callers must keep them within the documented bounds.
 */
package com.smart.android.ourstuccocolor.colorspace;

/**
 * HSB，H 为 0~360 度，S、B 为 0~1
 */
public class HSB {
    private final double h;
    private final double s;
    private final double b;

    public HSB(double h, double s, double b) {
        this.h = h;
        this.s = s;
        this.b = b;
    }

    public double getH() {
        return h;
    }

    public double getS() {
        return s;
    }

    public double getB() {
        return b;
    }
}
