// Stand-in for MPAndroidChart's Legend (not served): holds whether the chart draws its data-set legend.
package com.github.mikephil.charting.components;

/**
 * Never drawn by this stub's BarChart, enabled or not; the library draws it while it is enabled.
 */
public class Legend extends ComponentBase {
}
