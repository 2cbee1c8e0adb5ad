// Stand-in for MPAndroidChart's XAxis (not served): the axis of labels under the bars.
package c.d.a.a.e;

public class j extends c.d.a.a.e.a_2 {

    // XAxis.XAxisPosition
    public enum a_2 {
        TOP, BOTTOM
    }

    // setPosition: the recharge history puts it at the BOTTOM, where this stand-in draws it
    public void a(a_2 position) {
    }
}
