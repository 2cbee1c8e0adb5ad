// Stand-in for MPAndroidChart's IValueFormatter (not served): turns an entry's value into the text drawn above it.
package c.d.a.a.h;

public interface g_2 {

    // getFormattedValue
    String a(float value, c.d.a.a.f.q entry, int dataSetIndex, c.d.a.a.o.l viewPortHandler);
}
