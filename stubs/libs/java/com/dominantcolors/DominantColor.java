// Stand-in for the dominantcolors library (not served by a registry): one found colour.
package com.dominantcolors;

public class DominantColor {
    public int color;
    // Share of the picture's pixels, 0-100.
    public float percentage;

    public DominantColor(int color, float percentage) {
        this.color = color;
        this.percentage = percentage;
    }
}
