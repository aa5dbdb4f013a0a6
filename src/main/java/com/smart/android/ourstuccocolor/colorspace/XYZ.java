/*
 * Holds three final tristimulus values fixed at construction. The same type serves as a white
 * point, whose X, Y and Z scale the output of LAB.toXYZ.
 */
package com.smart.android.ourstuccocolor.colorspace;

import java.io.Serializable;

/**
 * CIE XYZ，Y 为 0~1（白点 Y=1）；也用作光源白点
 */
public class XYZ implements Serializable {
    private final double x;
    private final double y;
    private final double z;

    public XYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
