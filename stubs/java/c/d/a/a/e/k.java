// Stand-in for MPAndroidChart's YAxis (not served): a value axis on the left or right side of the chart.
package c.d.a.a.e;

public class k extends c.d.a.a.e.a_2 {

    // YAxis.AxisDependency
    public enum a_2 {
        LEFT, RIGHT
    }

    private final a_2 dependency;

    public k(a_2 dependency) {
        this.dependency = dependency;
    }

    public a_2 getAxisDependency() {
        return dependency;
    }
}
