/*
 * Stores a CIE L*a*b* colour together with the white point it is relative to, and converts it back
 * to XYZ by scaling that white point. Equality and hashing use only L, a and b.
 */
package com.smart.android.ourstuccocolor.colorspace;

import java.io.Serializable;
import java.util.Objects;

/**
 * CIE L*a*b*
 */
public class LAB implements Serializable {
    private final XYZ illuminant;
    private final double l;
    private final double a;
    private final double b;

    public LAB(XYZ illuminant, double l, double a, double b) {
        this.illuminant = illuminant;
        this.l = l;
        this.a = a;
        this.b = b;
    }

    public XYZ getIlluminant() {
        return illuminant;
    }

    public double getL() {
        return l;
    }

    public double getA() {
        return a;
    }

    public double getB() {
        return b;
    }

    /**
     * Inverts the CIELAB companding. fy comes from L, then a and b shift it to fx and fz. Each one
     * goes through finv and is multiplied by the matching white-point component. Example: L=100
     * with a=b=0 gives fx=fy=fz=1, so the result equals the illuminant itself.
     */
    public XYZ toXYZ() {
        double fy = (l + 16) / 116.0;
        double fx = fy + a / 500.0;
        double fz = fy - b / 200.0;
        return new XYZ(illuminant.getX() * finv(fx), illuminant.getY() * finv(fy), illuminant.getZ() * finv(fz));
    }

    /**
     * Cubes t above 6/29 and uses the linear segment below it. For example, L=0 gives
     * t=16/116=4/29, and the result is exactly 0.
     */
    private static double finv(double t) {
        return t > 6.0 / 29 ? t * t * t : 3 * (6.0 / 29) * (6.0 / 29) * (t - 4.0 / 29);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LAB)) return false;
        LAB other = (LAB) o;
        return Double.compare(l, other.l) == 0 && Double.compare(a, other.a) == 0 && Double.compare(b, other.b) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(l, a, b);
    }
}
