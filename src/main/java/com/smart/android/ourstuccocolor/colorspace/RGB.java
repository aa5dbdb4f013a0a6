/*
 * Holds three final channel values read through getters, plus checks for pure black and pure white
 * on the rounded channels.
 */
package com.smart.android.ourstuccocolor.colorspace;

/**
 * RGB，各通道 0~255
 */
public class RGB {
    private final double r;
    private final double g;
    private final double b;

    public RGB(String colorSpace, double r, double g, double b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public double getR() {
        return r;
    }

    public double getG() {
        return g;
    }

    public double getB() {
        return b;
    }

    /**
     * Each channel is rounded before it is compared, so 0.4 counts as 0 and 254.5 counts as 255.
     * All three channels must match.
     */
    public boolean isBlack() {
        return Math.round(r) == 0 && Math.round(g) == 0 && Math.round(b) == 0;
    }

    public boolean isWhite() {
        return Math.round(r) == 255 && Math.round(g) == 255 && Math.round(b) == 255;
    }
}
