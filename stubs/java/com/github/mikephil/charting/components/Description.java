// Stand-in for MPAndroidChart's Description (not served): the recharge history clears the chart's
// description text, and this stand-in draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    public void setText(String text) {
    }
}
