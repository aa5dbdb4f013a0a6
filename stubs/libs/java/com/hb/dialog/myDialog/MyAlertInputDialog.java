// Stand-in for the hb MyAlertInputDialog (com.hb.dialog, not served by a registry): a dialog with a
// title and one edit box; setEditText sets the box's hint. The positive button only calls its
// listener (the caller dismisses); the negative button calls its listener, then closes the dialog.
package com.hb.dialog.myDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public class MyAlertInputDialog {
    private final AlertDialog.Builder builder;
    private final EditText editText;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private AlertDialog dialog;

    public MyAlertInputDialog(Context context) {
        builder = new AlertDialog.Builder(context);
        editText = new EditText(context);
        editText.setSingleLine(true);
        builder.setView(editText);
    }

    public MyAlertInputDialog builder() {
        return this;
    }

    public MyAlertInputDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public MyAlertInputDialog setEditText(String hint) {
        editText.setHint(hint);
        return this;
    }

    public MyAlertInputDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public MyAlertInputDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveListener = listener;
        builder.setPositiveButton(text, null);
        return this;
    }

    public MyAlertInputDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeListener = listener;
        builder.setNegativeButton(text, null);
        return this;
    }

    public String getResult() {
        return editText.getText().toString();
    }

    public void show() {
        dialog = builder.create();
        dialog.show();
        View positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null && positiveListener != null) {
            positive.setOnClickListener(positiveListener);
        }
        View negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setOnClickListener(v -> {
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                }
                dismiss();
            });
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
