// Stand-in for the skydoves MultiColorPickerView library (not served by a registry): shows a
// picture, a selector the user drags over it, and reports the picture's colour under the selector.
package com.skydoves.multicolorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.skydoves.multicolorpicker.listeners.ColorListener;

public class MultiColorPickerView extends FrameLayout {
    public enum FlagMode {LAST}

    private final ImageView palette;
    private ImageView selector;
    private ColorListener colorListener;
    private float selectedAlpha = 1f;

    public MultiColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        palette = new ImageView(context);
        palette.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(palette, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSelectedAlpha(float alpha) {
        selectedAlpha = alpha;
        if (selector != null)
            selector.setAlpha(alpha);
    }

    public void setPaletteDrawable(Drawable drawable) {
        palette.setImageDrawable(drawable);
    }

    /**
     * Each call adds a new selector view and leaves earlier ones in place but no longer moved.
     * Only the latest selector and listener answer touches in this stub, whereas the library keeps
     * several selectors, each with its own listener.
     */
    public void addSelector(Drawable drawable, ColorListener listener) {
        selector = new ImageView(getContext());
        selector.setImageDrawable(drawable);
        selector.setAlpha(selectedAlpha);
        addView(selector, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        colorListener = listener;
    }

    // No flag bubble is drawn by this stand-in.
    public void setFlagMode(FlagMode mode) {
    }

    /**
     * The flip setting is ignored in this stub, which draws no flag; in the library it lets the
     * flag turn below the selector near the top edge.
     */
    public void setFlagFlipable(boolean flipable) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawable = palette.getDrawable();
        if (selector == null || !(drawable instanceof BitmapDrawable))
            return false;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The picture is shown centred and scaled to fit (FIT_CENTER); map the touch onto it.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2, top = (getHeight() - bitmap.getHeight() * scale) / 2;
        float x = Math.max(left, Math.min(event.getX(), left + bitmap.getWidth() * scale - 1));
        float y = Math.max(top, Math.min(event.getY(), top + bitmap.getHeight() * scale - 1));
        selector.setX(x - selector.getWidth() / 2f);
        selector.setY(y - selector.getHeight() / 2f);
        int bx = Math.min(bitmap.getWidth() - 1, (int) ((x - left) / scale));
        int by = Math.min(bitmap.getHeight() - 1, (int) ((y - top) / scale));
        if (colorListener != null)
            colorListener.onColorSelected(new ColorEnvelope(bitmap.getPixel(bx, by)));
        return true;
    }
}
