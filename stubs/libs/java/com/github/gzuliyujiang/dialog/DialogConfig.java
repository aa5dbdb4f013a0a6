// Stand-in for AndroidPicker's dialog.DialogConfig (not served by a registry): holds the dialog
// style and colours set at start-up.
package com.github.gzuliyujiang.dialog;

public class DialogConfig {
    private static int dialogStyle;
    private static DialogColor dialogColor = new DialogColor();

    public static void setDialogStyle(int style) {
        dialogStyle = style;
    }

    public static void setDialogColor(DialogColor color) {
        dialogColor = color;
    }
}
