// Stand-in for the skydoves MultiColorPickerView library (not served by a registry): a picked colour.
package com.skydoves.multicolorpicker;

import android.graphics.Color;

public class ColorEnvelope {
    private final int color;

    public ColorEnvelope(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public int[] getRgb() {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    // Hex without '#', e.g. "ff8000"
    public String getHtmlCode() {
        return String.format("%06x", color & 0xFFFFFF);
    }
}
