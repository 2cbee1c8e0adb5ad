// Stand-in for MPAndroidChart's Description (not served): the text drawn in the chart's bottom-right corner.
package c.d.a.a.e;

public class c_2 extends b {

    private String text = "Description Label";

    // setText
    public void a(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
