// Stand-in for MPAndroidChart's IAxisValueFormatter (not served): turns an axis value into its label.
package c.d.a.a.h;

public interface e_2 {

    // getFormattedValue
    String a(float value, c.d.a.a.e.a_2 axis);
}
