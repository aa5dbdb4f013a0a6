// Stand-in for the hb ActionSheetDialog (com.hb.dialog, not served by a registry): a titled list of
// choices with a cancel button; choosing an item calls its listener with the item's 1-based index.
package com.hb.dialog.myDialog;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetDialog {
    public enum SheetItemColor {
        Blue, Red
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final AlertDialog.Builder builder;
    private final List<String> texts = new ArrayList<>();
    private final List<OnSheetItemClickListener> listeners = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public ActionSheetDialog builder() {
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, OnSheetItemClickListener listener) {
        texts.add(text);
        listeners.add(listener);
        return this;
    }

    public void show() {
        builder.setItems(texts.toArray(new String[0]), (d, which) -> {
            if (listeners.get(which) != null) {
                listeners.get(which).onClick(which + 1);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }
}
