// Stand-in for AndroidPicker's dialog.DialogColor (not served by a registry): the text colours of
// the cancel and OK buttons.
package com.github.gzuliyujiang.dialog;

public class DialogColor {
    private int cancelTextColor = 0xFF999999;
    private int okTextColor = 0xFF0099CC;

    public DialogColor cancelTextColor(int color) {
        cancelTextColor = color;
        return this;
    }

    public DialogColor okTextColor(int color) {
        okTextColor = color;
        return this;
    }
}
