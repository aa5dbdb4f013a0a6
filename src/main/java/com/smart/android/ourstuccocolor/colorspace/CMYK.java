/*
 * Holds four final colour components, set once in the constructor and read back through getters.
 * The constructor accepts any double, so keeping each one within 0 to 100 is up to the caller.
 */
package com.smart.android.ourstuccocolor.colorspace;

/**
 * CMYK，各分量 0~100
 */
public class CMYK {
    private final double c;
    private final double m;
    private final double y;
    private final double k;

    public CMYK(double c, double m, double y, double k) {
        this.c = c;
        this.m = m;
        this.y = y;
        this.k = k;
    }

    public double getC() {
        return c;
    }

    public double getM() {
        return m;
    }

    public double getY() {
        return y;
    }

    public double getK() {
        return k;
    }
}
