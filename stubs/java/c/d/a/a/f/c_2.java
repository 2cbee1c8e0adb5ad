// Stand-in for MPAndroidChart's BarEntry (not served): one bar at x with height y.
package c.d.a.a.f;

public class c_2 extends q {

    public c_2(float x, float y) {
        super(x, y);
    }
}
