/*
 * Looks a drawable resource id up by its name in the app's own package, through the application
 * context that App holds.
 */
package app.util;

import app.core.App;

public class QrBitmapUtils {

    /**
     * Id of the drawable with this name, or 0 when there is none.
     */
    public static int getDrawableId(String name) {
        return App.getContext().getResources().getIdentifier(name, "drawable", App.getContext().getPackageName());
    }
}
