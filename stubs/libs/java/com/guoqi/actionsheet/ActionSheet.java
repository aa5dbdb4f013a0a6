// Stand-in for the guoqi ActionSheet library (not served by a registry): a bottom choice sheet
// offering the camera (200) and the album (100).
package com.guoqi.actionsheet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class ActionSheet {
    public interface OnActionSheetSelected {
        void onClick(int whichButton);
    }

    public static Dialog showSheet(Context context, OnActionSheetSelected actionSheetSelected, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setItems(new String[]{"拍照", "从相册选择"}, (d, which) -> actionSheetSelected.onClick(which == 0 ? 200 : 100))
                .setNegativeButton("取消", null)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
        return dialog;
    }
}
