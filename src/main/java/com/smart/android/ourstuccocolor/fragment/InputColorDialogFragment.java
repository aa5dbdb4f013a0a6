/*
 * Shows a ColorInputView inside an AlertDialog so the user can enter a colour, then reports it as
 * a colour int. The view reports each edit through colorHadChanged, which updates lab. Both the OK
 * button and the view's own searchColor call go through searchColor, which converts lab to a
 * colour int for the listener and dismisses the dialog.
 */
package com.smart.android.ourstuccocolor.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.smart.android.ourstuccocolor.R;
import com.smart.android.ourstuccocolor.colorspace.LAB;
import com.smart.android.ourstuccocolor.modules.ColorSpaceHelper;
import com.smart.android.ourstuccocolor.modules.ToastUtility;
import com.smart.android.ourstuccocolor.view.ColorInputView;

/**
 * 说明：输入颜色（RGB 或 16进制值）的对话框，确定后把颜色回调给调用者
 **/
public class InputColorDialogFragment extends DialogFragment implements ColorInputView.IColorInputDetegate {

    public interface ColorListener {
        void onColorSelected(int color);
    }

    private ColorListener colorListener;
    private LAB lab;

    /**
     * The initial colour goes into the arguments bundle rather than a field, and onCreateDialog
     * reads it back from requireArguments.
     */
    public static InputColorDialogFragment newInstance(int color) {
        InputColorDialogFragment fragment = new InputColorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("color", color);
        fragment.setArguments(args);
        return fragment;
    }

    public void setColorListener(ColorListener listener) {
        colorListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ColorInputView inputView = new ColorInputView(requireContext());
        inputView.setDetegate(this);
        // The view's own button row is hidden because the dialog supplies the OK and Cancel
        // buttons.
        inputView.findViewById(R.id.linebtn).setVisibility(View.GONE);
        int color = requireArguments().getInt("color");
        // A colour of 0 means no preset. lab then stays null and the view starts empty, so
        // pressing OK before any input shows the format error.
        if (color != 0) {
            lab = ColorSpaceHelper.getInstance().Color2Lab(color);
            inputView.setViewColor(0, lab);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle("输入颜色")
                .setView(inputView)
                .setPositiveButton("确定", (dialog, which) -> searchColor(lab))
                .setNegativeButton("取消", null)
                .create();
    }

    @Override
    public void searchColor(LAB lab) {
        // A null lab, whether from no input or a bad entry, only shows a toast; the listener is
        // not called.
        if (lab == null) {
            ToastUtility.showShort("数据格式不正确");
            return;
        }
        // The listener is optional; without one the dialog just closes.
        if (colorListener != null) {
            colorListener.onColorSelected(ColorSpaceHelper.getInstance().Lab2Color(lab));
        }
        dismiss();
    }

    @Override
    public void OnClickPickMethod(int pickMethod) {
    }

    @Override
    public void colorHadChanged(LAB lab) {
        // Keeps the latest parsed colour so the OK button always sees the current input.
        this.lab = lab;
    }
}
