// Stand-in for MPAndroidChart's XAxis (not served): the axis of labels under the bars.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    // The recharge history puts it at the BOTTOM, where this stand-in draws it.
    public void setPosition(XAxisPosition position) {
    }
}
