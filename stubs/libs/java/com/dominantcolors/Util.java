// Stand-in for the dominantcolors library (not served by a registry): text colour helper.
package com.dominantcolors;

import android.graphics.Color;

public class Util {
    // Black or white text, whichever reads better on the background colour (by its luminance).
    public static int getTextColorForBackground(int color) {
        double y = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return y > 150 ? Color.BLACK : Color.WHITE;
    }
}
