/*
 * Pairs a picture with the name it came from. getIconName derives the suffix the icon switch uses.
 */
package app.model.icon;

import android.graphics.Bitmap;

/**
 * A launcher icon to pick: its picture and the name it came from (a drawable path such as
 * "res/drawable/ic_app_red.png", or an alias name).
 */
public class IconItem {
    public Bitmap bitmap;
    public String name;

    public IconItem(Bitmap bitmap, String name) {
        this.bitmap = bitmap;
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The launcher alias suffix: the last word after the last slash, as IconSwitcher builds it.
     */
    public String getIconName() {
        return name.replaceFirst(".*/(\\w+).*", "$1");
    }
}
