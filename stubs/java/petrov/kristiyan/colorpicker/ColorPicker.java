// Stand-in for the ColorPicker dialog (not served): an AlertDialog with a grid of colour swatches.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ScrollView;

public class ColorPicker {

    public interface OnChooseColorListener {

        void onChooseColor(int position, int color);

        void onCancel();
    }

    private static final int COLUMNS = 5;

    private final Activity activity;
    private String title;
    private int[] colors = new int[0];
    private int defaultColor;
    private boolean hasDefaultColor = false;
    private boolean roundButtons = false;
    private OnChooseColorListener listener;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public ColorPicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public ColorPicker setColors(int[] colors) {
        this.colors = colors != null ? colors.clone() : new int[0];
        return this;
    }

    // The swatch of this colour is shown as selected.
    public ColorPicker setDefaultColorButton(int color) {
        defaultColor = color;
        hasDefaultColor = true;
        return this;
    }

    public ColorPicker setRoundColorButton(boolean round) {
        roundButtons = round;
        return this;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        float density = activity.getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (6 * density);

        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(COLUMNS);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(grid);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        for (int i = 0; i < colors.length; i++) {
            final int position = i;
            final int color = colors[i];
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(roundButtons ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            swatch.setColor(color);
            if (hasDefaultColor && color == defaultColor) {
                swatch.setStroke((int) (4 * density), isDark(color) ? Color.LTGRAY : Color.DKGRAY);
            }
            View button = new View(activity);
            button.setBackground(swatch);
            button.setClickable(true);
            button.setContentDescription("#" + Integer.toHexString(color));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onChooseColor(position, color);
                    }
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(button, params);
        }

        dialog.show();
    }

    private static boolean isDark(int color) {
        return Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114 < 128;
    }
}
