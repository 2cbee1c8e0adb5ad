// Stand-in for MPAndroidChart's XAxis (not served): the axis under (or over) the bars, with its position.
package c.d.a.a.e;

public class j extends c.d.a.a.e.a_2 {

    // XAxis.XAxisPosition
    public enum a_2 {
        TOP, BOTTOM
    }

    private a_2 position = a_2.TOP;

    // setPosition
    public void a(a_2 position) {
        this.position = position;
    }

    public a_2 getPosition() {
        return position;
    }
}
