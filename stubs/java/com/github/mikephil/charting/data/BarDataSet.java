// Stand-in for MPAndroidChart's BarDataSet (not served): the bars of one series with their colours, value text and formatter.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 17f;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private IValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<BarEntry>();
        this.label = label;
    }

    public void setColors(int[] colors) {
        // A null or empty array keeps the previous colours, where the library takes any array as
        // the new list.
        if (colors != null && colors.length > 0) {
            this.colors = colors.clone();
        }
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    // in dp
    public void setValueTextSize(float size) {
        // Kept in dp and scaled when drawn; the library converts it to pixels here.
        valueTextSize = size;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public String getLabel() {
        return label;
    }

    // Colours repeat when there are more bars than colours.
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public String getFormattedValue(int index, int dataSetIndex, ViewPortHandler viewPortHandler) {
        BarEntry entry = entries.get(index);
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(entry.getY(), entry, dataSetIndex, viewPortHandler);
        }
        return new DecimalFormat("###,###,###,##0.0").format(entry.getY());
    }
}
