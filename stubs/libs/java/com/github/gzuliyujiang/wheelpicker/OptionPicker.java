// Stand-in for AndroidPicker's wheelpicker.OptionPicker (not served by Maven Central):
// a single-choice list dialog with the members the app calls.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the options as a plain single-choice AlertDialog list, where AndroidPicker's OptionPicker
 * shows a scrolling wheel, and it ignores the style and colours set through DialogConfig, which
 * the library applies to its pickers.
 */
public class OptionPicker {
    public interface OnOptionPickedListener {
        void onOptionPicked(int position, Object item);
    }

    private final Activity activity;
    private List<?> data = new ArrayList<>();
    private CharSequence title;
    private int height;
    private int position;
    private boolean cancelable = true;
    private OnOptionPickedListener listener;

    public OptionPicker(Activity activity) {
        this.activity = activity;
    }

    public void setData(List<?> data) {
        this.data = data;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDefaultPosition(int position) {
        this.position = position;
    }

    public void setCanceledOnTouchOutside(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnOptionPickedListener(OnOptionPickedListener listener) {
        this.listener = listener;
    }

    public void show() {
        String[] items = new String[data.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(data.get(i));
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(items, position, (d, which) -> position = which)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, which) -> {
                    if (listener != null && position >= 0 && position < data.size()) {
                        listener.onOptionPicked(position, data.get(position));
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        if (height > 0 && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
    }
}
