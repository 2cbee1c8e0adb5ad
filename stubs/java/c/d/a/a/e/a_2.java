// Stand-in for MPAndroidChart's AxisBase (not served): grid, axis-line and label toggles, axis minimum and label formatter.
package c.d.a.a.e;

import c.d.a.a.h.e_2;

import java.text.DecimalFormat;

public abstract class a_2 extends b {

    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private boolean customAxisMin = false;
    private float axisMinimum = 0f;
    private e_2 valueFormatter;

    // setDrawGridLines
    public void e(boolean enabled) {
        drawGridLines = enabled;
    }

    // setDrawAxisLine
    public void d(boolean enabled) {
        drawAxisLine = enabled;
    }

    // setDrawLabels
    public void c(boolean enabled) {
        drawLabels = enabled;
    }

    // setAxisMinimum
    public void h(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    // setValueFormatter
    public void a(e_2 formatter) {
        valueFormatter = formatter;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.a(value, this);
        }
        return new DecimalFormat("###,###,###,##0.#").format(value);
    }
}
