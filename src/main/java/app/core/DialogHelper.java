package app.core;

import app.ui.dialogs.AvatarDialog;
import app.ui.dialogs.BackgroundDialog;

import com.solrinex.app.Main;

/**
 * The picture dialogs of the drawer header, shown on Main's fragment manager.
 */
public class DialogHelper {

    public static void showDialog() {
        new BackgroundDialog().show(Main.dataHelper, "background");
    }

    public static void clearDialog() {
        new AvatarDialog().show(Main.dataHelper, "avatar");
    }
}
