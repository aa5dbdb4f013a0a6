// Stand-in for the hb MyAlertDialog (com.hb.dialog, not served by a registry): an alert with a
// title, a message and up to two buttons; each button calls its listener, then closes the dialog.
package com.hb.dialog.myDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MyAlertDialog {
    private final AlertDialog.Builder builder;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private AlertDialog dialog;

    public MyAlertDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public MyAlertDialog builder() {
        return this;
    }

    public MyAlertDialog setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public MyAlertDialog setMsg(String msg) {
        builder.setMessage(msg);
        return this;
    }

    public MyAlertDialog setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public MyAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveListener = listener;
        builder.setPositiveButton(text, this::onButton);
        return this;
    }

    public MyAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeListener = listener;
        builder.setNegativeButton(text, this::onButton);
        return this;
    }

    private void onButton(DialogInterface d, int which) {
        View.OnClickListener listener = which == DialogInterface.BUTTON_POSITIVE ? positiveListener : negativeListener;
        if (listener != null) {
            listener.onClick(((AlertDialog) d).getButton(which));
        }
    }

    public void show() {
        dialog = builder.create();
        dialog.show();
    }
}
