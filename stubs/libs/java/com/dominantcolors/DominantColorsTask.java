// Stand-in for the dominantcolors library (not served by a registry): runs the analysis off the
// main thread and hands the colours to the listener on the main thread.
package com.dominantcolors;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class DominantColorsTask extends AsyncTask<Bitmap, Void, DominantColor[]> {
    public interface ColorsListener {
        void onPreExecute();

        void onPostExecute(DominantColor[] colors);
    }

    private final ColorsListener listener;
    private final int numColors;

    public DominantColorsTask(ColorsListener listener, int numColors) {
        this.listener = listener;
        this.numColors = numColors;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected DominantColor[] doInBackground(Bitmap... bitmaps) {
        return DominantColors.getDominantColors(bitmaps[0], numColors);
    }

    @Override
    protected void onPostExecute(DominantColor[] colors) {
        listener.onPostExecute(colors);
    }
}
