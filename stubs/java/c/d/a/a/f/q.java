// Stand-in for MPAndroidChart's Entry (not served): one (x, y) point of a data set.
package c.d.a.a.f;

public class q {

    private final float x;
    private final float y;

    public q(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
