// Stand-in for the dominantcolors library (not served by a registry): k-means colour clustering.
package com.dominantcolors;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class DominantColors {
    public static Bitmap resizeToFitInSquare(Bitmap bitmap, int sizePx) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w <= sizePx && h <= sizePx)
            return bitmap;
        float scale = (float) sizePx / Math.max(w, h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    // Clusters the opaque pixels into at most numColors colours (k-means with farthest-point seeds).
    public static DominantColor[] getDominantColors(Bitmap bitmap, int numColors) {
        int[] all = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(all, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int n = 0;
        for (int p : all)
            if (Color.alpha(p) >= 128)
                all[n++] = p;
        if (n == 0 || numColors <= 0)
            return new DominantColor[0];
        List<int[]> centers = new ArrayList<>();
        centers.add(rgb(all[0]));
        int[] assign = new int[n];
        while (centers.size() < numColors) {
            int far = -1, best = 0;
            for (int i = 0; i < n; i++) {
                int d = nearest(centers, rgb(all[i]))[1];
                if (d > best) {
                    best = d;
                    far = i;
                }
            }
            if (far < 0)
                break;
            centers.add(rgb(all[far]));
        }
        int k = centers.size();
        long[][] sums = new long[k][4];
        for (int iter = 0; iter < 20; iter++) {
            sums = new long[k][4];
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                int[] c = rgb(all[i]);
                int j = nearest(centers, c)[0];
                changed |= iter == 0 || assign[i] != j;
                assign[i] = j;
                sums[j][0] += c[0];
                sums[j][1] += c[1];
                sums[j][2] += c[2];
                sums[j][3]++;
            }
            for (int j = 0; j < k; j++)
                if (sums[j][3] > 0)
                    centers.set(j, new int[]{(int) (sums[j][0] / sums[j][3]), (int) (sums[j][1] / sums[j][3]), (int) (sums[j][2] / sums[j][3])});
            if (!changed)
                break;
        }
        List<DominantColor> result = new ArrayList<>();
        for (int j = 0; j < k; j++)
            if (sums[j][3] > 0) {
                int[] c = centers.get(j);
                result.add(new DominantColor(Color.rgb(c[0], c[1], c[2]), sums[j][3] * 100f / n));
            }
        return result.toArray(new DominantColor[0]);
    }

    private static int[] rgb(int p) {
        return new int[]{Color.red(p), Color.green(p), Color.blue(p)};
    }

    // {index of the nearest centre, its squared distance}
    private static int[] nearest(List<int[]> centers, int[] c) {
        int idx = 0, best = Integer.MAX_VALUE;
        for (int j = 0; j < centers.size(); j++) {
            int[] m = centers.get(j);
            int d = (m[0] - c[0]) * (m[0] - c[0]) + (m[1] - c[1]) * (m[1] - c[1]) + (m[2] - c[2]) * (m[2] - c[2]);
            if (d < best) {
                best = d;
                idx = j;
            }
        }
        return new int[]{idx, best};
    }
}
