// Stand-in for KProgressHUD (not served): a dialog with a label and a spinner or a determinate progress bar.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE, PIE_DETERMINATE, ANNULAR_DETERMINATE, BAR_DETERMINATE
    }

    private final Context context;
    private final Dialog dialog;
    private final LinearLayout container;
    private final TextView label;
    private ProgressBar progressBar;
    private Style style = Style.SPIN_INDETERMINATE;
    private int maxProgress = 0;
    private int progress = 0;

    private KProgressHUD(Context context) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(padding, padding, padding, padding);
        container.setMinimumWidth((int) (100 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#b0000000"));
        background.setCornerRadius(10 * density);
        container.setBackground(background);

        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, padding / 2, 0, 0);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        buildProgressBar();
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        this.style = style;
        buildProgressBar();
        return this;
    }

    public KProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    public KProgressHUD setMaxProgress(int max) {
        maxProgress = max;
        buildProgressBar();
        return this;
    }

    public void setProgress(int value) {
        progress = value;
        if (!progressBar.isIndeterminate()) {
            progressBar.setProgress(value);
        }
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // A horizontal bar for the determinate styles or when a maximum is set, a spinner otherwise.
    private void buildProgressBar() {
        boolean determinate = maxProgress > 0 || style != Style.SPIN_INDETERMINATE;
        container.removeAllViews();
        if (determinate) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(false);
            progressBar.setMax(maxProgress > 0 ? maxProgress : 100);
            progressBar.setProgress(progress);
            float density = context.getResources().getDisplayMetrics().density;
            container.addView(progressBar, new LinearLayout.LayoutParams((int) (160 * density),
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            container.addView(progressBar);
        }
        container.addView(label);
    }
}
