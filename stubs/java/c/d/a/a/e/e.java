// Stand-in for MPAndroidChart's Legend (not served): holds whether the chart draws its data-set legend.
package c.d.a.a.e;

public class e extends b {
}
