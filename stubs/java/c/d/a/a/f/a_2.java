// Stand-in for MPAndroidChart's BarData (not served): the data sets of a bar chart and the bar width in x units.
package c.d.a.a.f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class a_2 {

    private final List<b_2> dataSets;
    private float barWidth = 0.85f;

    public a_2(b_2... dataSets) {
        this.dataSets = new ArrayList<b_2>(Arrays.asList(dataSets));
    }

    // setBarWidth
    public void b(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public List<b_2> getDataSets() {
        return dataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (b_2 set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }
}
