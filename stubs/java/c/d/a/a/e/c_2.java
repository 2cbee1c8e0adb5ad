// Stand-in for MPAndroidChart's Description (not served): the recharge history clears the chart's
// description text, and this stand-in draws none.
package c.d.a.a.e;

public class c_2 extends b {

    // setText
    public void a(String text) {
    }
}
