/*
 * Derives the app's colours from a stored theme name and lets the user pick a new one.
 * getThemeColorRes looks up the name from Seller.getTheme as a colour resource, and the label,
 * accent and background colours are all computed from that primary colour. showPalette opens a
 * colour picker; a choice stores the colour's resource name under Preferences.theme, sends a
 * CHANGE_THEME request to the server and restarts the main activity so the new colours are
 * applied. applyThemeToLabels recolours the header labels on whichever screen the session and
 * HolderActivity report as showing.
 */
package app.core;

import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.server.net.ServerManager;
import app.model.Seller;
import app.avatar.AppState;
import app.avatar.ContactsFragment;
import app.avatar.MainScreen;
import app.avatar.SettingsFragment;
import app.avatar.TicketsFragment;
import app.util.DeviceUtils;
import app.util.LogUtils;

import com.fmlottery.app.R;
import com.solrinex.app.Main;
import com.solrinex.app.activity.HolderActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import petrov.kristiyan.colorpicker.ColorPicker;

public class Theme {

    /**
     * Style name that getThemeStyle resolves when nothing is stored under Preferences.theme.
     */
    public static final String defaultTheme = "themeDefault";

    public static void restartApp() {
        // The flag is set before the activity is finished, so it is already in place when
        // Navigator.goMain starts the main screen again.
        Main.skipLoginCheck = true;
        App.getMainActivity().finish();
        Navigator.goMain();
    }

    public static void applyThemeToLabels() {
        // At most one session branch runs, and the HolderActivity check below is separate, so a
        // single call can recolour both a session label and a holder section label. Each branch
        // reads a static root view that must already be set.
        if (App.isSessionId("vender")) {
            View topLabel = MainScreen.mainLayout.findViewById(R.id.activity_vender_label_top);
            topLabel.setBackgroundColor(Theme.getLabelColor());

            View bottomLabel = MainScreen.mainLayout.findViewById(R.id.activity_vender_label_bottom);
            bottomLabel.setBackgroundColor(Theme.getLabelColor());
        } else if (App.isSessionId("tickets")) {
            View label = TicketsFragment.getRootView().findViewById(R.id.activity_tickets_label);
            label.setBackgroundColor(Theme.getLabelColor());
        } else if (App.isSessionId("sorteos")) {
            View label = SettingsFragment.getRootLayout().findViewById(R.id.activity_sorteos_label);
            label.setBackgroundColor(Theme.getLabelColor());
        }

        if (HolderActivity.isActive()) {
            if (HolderActivity.isCurrentSection("ticketjugadas")) {
                View label = AppState.rootLayout.findViewById(R.id.activity_ticketjugadas_label);
                label.setBackgroundColor(Theme.getLabelColor());
            }

            else
            if (HolderActivity.isCurrentSection("contactos")) {
                View label = ContactsFragment.rootView.findViewById(R.id.label);
                label.setBackgroundColor(Theme.getLabelColor());
            }
        }
    }

    public static int getThemeColorRes() {
        final String themeColorName = Seller.getTheme();
        // getIdentifier finds a resource by its name, e.g. "themeBlue" gives R.color.themeBlue,
        // and returns 0 when no colour has that name.
        final int id = App.getActivity().getResources().getIdentifier(
                themeColorName,
                "color",
                App.getActivity().getPackageName());
        return id;
    }

    public static int getLabelColor() {
        // Labels pass the primary colour through DeviceUtils.lightenColor with 0.75f;
        // getBackgroundTint uses the same call with 0.03f.
        return DeviceUtils.lightenColor(Theme.getPrimaryColor(), 0.75f);
    }

    public static int getPrimaryColor() {
        return ContextCompat.getColor(App.getActivity(), Theme.getThemeColorRes());
    }

    public static int getThemeStyle() {
        final String themeName = Preferences.getString(Preferences.theme, Theme.defaultTheme);
        // The stored value is the colour entry name that showPalette writes, looked up here as a
        // style, so "themeBlue" needs a style also named themeBlue; otherwise the result is 0.
        final int id = App.getActivity().getResources().getIdentifier(
                themeName,
                "style",
                App.getActivity().getPackageName());
        return id;
    }

    /**
     * A darker shade of the theme colour: it shows on the primary-coloured headers, and white
     * text stays readable on it in the date pickers.
     */
    public static int getAccentColor() {
        return DeviceUtils.blendColors(Color.BLACK, getPrimaryColor(), 0.4f);
    }

    public static int getBackgroundTint() {
        return DeviceUtils.lightenColor(Theme.getPrimaryColor(), 0.03f);
    }

    public static void showPalette() {
        LogUtils.logWarn("Theme.showPallete(): " + Seller.getTheme());

        // The picker shows these colour values. The list below holds the matching resource ids,
        // because only an id can be turned back into a name to store.
        final int[] colorsFixed = App.getActivity().getResources().getIntArray(R.array.theme_colors);
        // position in the callback indexes this list, so it must have the same order and length as
        // R.array.theme_colors.
        final List<Integer> colors = new ArrayList<>();
        colors.add(R.color.themeAmber);
        colors.add(R.color.themeOrange);
        colors.add(R.color.themeRed);
        colors.add(R.color.themeRedDark);
        colors.add(R.color.themeYellow);
        colors.add(R.color.themePink);
        colors.add(R.color.themePinkDark);
        colors.add(R.color.themePurple);
        colors.add(R.color.themeDarkPurple);
        colors.add(R.color.themeDeepPurple);
        colors.add(R.color.themeIndigo);
        colors.add(R.color.themeBlue);
        colors.add(R.color.themeCyan);
        colors.add(R.color.themeTeal);
        colors.add(R.color.themeGreen);
        colors.add(R.color.themeDarkGreen);
        colors.add(R.color.themeDeepGreen);
        colors.add(R.color.themeLightGreen);
        colors.add(R.color.themeLime);
        colors.add(R.color.themeDarkLime);
        colors.add(R.color.themeBrown);
        colors.add(R.color.themeBlueGrey);
        colors.add(R.color.themeDarkBlueGrey);
        colors.add(R.color.themeDarkGrey);
        colors.add(R.color.themeBlack);

        final ColorPicker dialog = new ColorPicker(App.getActivity());
        dialog.setTitle(Strings.getStringById(R.string.str_select_color));
        dialog.setColors(colorsFixed);
        // Marks the current primary colour as the default button in the picker.
        dialog.setDefaultColorButton(getPrimaryColor());
        dialog.setRoundColorButton(true);

        dialog.setOnChooseColorListener(new ColorPicker.OnChooseColorListener() {
            @Override
            public void onChooseColor(int position, int color) {
                // Maps the chosen position back to a name, e.g. position 11 gives
                // R.color.themeBlue and stores "themeBlue".
                final Integer colorRes = colors.get(position);
                final String themeColorName = App.getActivity().getResources()
                        .getResourceEntryName(colorRes);
                // Stored before the request is built, so a JSONException in the block below does
                // not undo the local change.
                Preferences.putString(Preferences.theme, themeColorName);

                final JSONObject req = new JSONObject();
                try {
                    req.put("action", "CHANGE_THEME");
                    req.put("theme", themeColorName);
                    ServerManager.sendRequest(req);
                } catch (JSONException e) {
                    // Only building the request can throw here; the error is logged and the
                    // restart still goes ahead.
                    LogUtils.logException(e);
                }

                // The restart runs whether or not the request was sent, so the new colour appears
                // at once.
                restartApp();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

}
