// Stand-in for MPAndroidChart's ComponentBase (not served): the enabled flag, text size and text colour shared by axes, legend and description.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean enabled = true;
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // in dp, kept between 6 and 24 like the library
    public void setTextSize(float size) {
        textSize = Math.max(6f, Math.min(24f, size));
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns dp here; the library converts the size to pixels when it is set and returns those.
     */
    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }
}
