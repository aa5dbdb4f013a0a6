// Stand-in for KProgressHUD (com.kaopiz:kprogresshud, not served by a registry): a progress dialog
// with a label, a details label and a spinning or determinate progress, built from platform views.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {
    /**
     * Only two of the library's styles exist in this stub; the library also has annular and bar
     * determinate styles.
     */
    public enum Style {
        SPIN_INDETERMINATE, PIE_DETERMINATE
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Style style = Style.SPIN_INDETERMINATE;
    private String label;
    private String detailsLabel;
    private int backgroundColor = 0xB3000000;
    private int width;
    private int height;
    private int maxProgress = 100;
    private int progress;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView labelView;
    private TextView detailsView;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        this.style = style;
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        runOnMain(() -> setText(labelView, label));
        return this;
    }

    public KProgressHUD setDetailsLabel(String detailsLabel) {
        this.detailsLabel = detailsLabel;
        runOnMain(() -> setText(detailsView, detailsLabel));
        return this;
    }

    public KProgressHUD setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public KProgressHUD setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        runOnMain(() -> {
            if (progressBar != null) {
                progressBar.setMax(maxProgress);
            }
        });
        return this;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        runOnMain(() -> {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        });
    }

    public KProgressHUD show() {
        runOnMain(() -> {
            if (dialog == null) {
                dialog = createDialog();
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
        return this;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        runOnMain(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    private Dialog createDialog() {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(10 * density);
        layout.setBackground(background);
        if (width > 0 && height > 0) {
            layout.setMinimumWidth((int) (width * density));
            layout.setMinimumHeight((int) (height * density));
        }
        // For the determinate style this stub shows a platform horizontal progress bar 120 dp wide
        // instead of the library's filling pie; the bar takes the max and progress values set
        // before show.
        if (style == Style.PIE_DETERMINATE) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(false);
            progressBar.setMax(maxProgress);
            progressBar.setProgress(progress);
            layout.addView(progressBar, new LinearLayout.LayoutParams((int) (120 * density), LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            layout.addView(progressBar);
        }
        labelView = newText(16);
        detailsView = newText(13);
        setText(labelView, label);
        setText(detailsView, detailsLabel);
        layout.addView(labelView);
        layout.addView(detailsView);

        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(layout);
        d.setCancelable(false);
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return d;
    }

    private TextView newText(int sizeSp) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(sizeSp);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
