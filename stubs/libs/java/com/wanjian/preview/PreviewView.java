// Stand-in for the wanjian camera PreviewView library (not served by a registry). The camera is a
// device and is not rebuilt: this view shows no live picture, only its own background, and a tap
// reports the colour it shows there.
package com.wanjian.preview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PreviewView extends View {
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private OnColorSelectedListener listener;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No flash without a camera.
    public void setIsOpenFlashMode(boolean open) {
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onColorSelected(getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.BLACK);
        }
        return true;
    }
}
