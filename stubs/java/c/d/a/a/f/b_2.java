// Stand-in for MPAndroidChart's BarDataSet (not served): the bars of one series with their colours, value text and formatter.
package c.d.a.a.f;

import android.graphics.Color;

import c.d.a.a.e.k;
import c.d.a.a.h.g_2;
import c.d.a.a.o.l;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class b_2 {

    private final List<c_2> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 17f;
    private k.a_2 axisDependency = k.a_2.LEFT;
    private g_2 valueFormatter;

    public b_2(List<c_2> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<c_2>();
        this.label = label;
    }

    // setColors
    public void a(int[] colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors.clone();
        }
    }

    // setValueTextColor
    public void c(int color) {
        valueTextColor = color;
    }

    // setValueTextSize, in dp
    public void b(float size) {
        valueTextSize = size;
    }

    // setAxisDependency
    public void a(k.a_2 dependency) {
        axisDependency = dependency;
    }

    // setValueFormatter
    public void a(g_2 formatter) {
        valueFormatter = formatter;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public c_2 getEntryForIndex(int index) {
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

    public k.a_2 getAxisDependency() {
        return axisDependency;
    }

    public String getFormattedValue(int index, int dataSetIndex, l viewPortHandler) {
        c_2 entry = entries.get(index);
        if (valueFormatter != null) {
            return valueFormatter.a(entry.getY(), entry, dataSetIndex, viewPortHandler);
        }
        return new DecimalFormat("###,###,###,##0.0").format(entry.getY());
    }
}
