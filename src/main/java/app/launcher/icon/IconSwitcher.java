/*
 * Switches the app's launcher activity aliases on and off through PackageManager, and draws a text
 * logo for the login screen. selectAlias and restoreAlias first disable every alias listed in the
 * client and image resources and then enable one, so the chosen alias ends enabled and the listed
 * others disabled. selectAlias also saves its choice under "launcher" so that restoreAlias can
 * reapply it later. Subclasses supply the default alias name and the logo flag, and may replace
 * applyLogo with a fixed drawable.
 */
package app.launcher.icon;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.core.App;
import app.core.Preferences;
import app.util.LogUtils;

import com.fmlottery.app.R;

import java.util.ArrayList;
import java.util.List;

import lib.alias.changer.AliasChanger;

public abstract class IconSwitcher {

    public String defaultIconName = "ic_app_default";
    public PackageManager packageManager;

    /**
     * App.getActivity() must be non-null at construction. The PackageManager is fetched once here
     * and reused for every alias change.
     */
    public IconSwitcher() {
        packageManager = App.getActivity().getPackageManager();
    }

    /**
     * width is the bitmap width in pixels. The height follows from how many lines the text wraps
     * to at 70px.
     */
    public static Bitmap createTextBitmap(String text, final int width, int bgColor) {
        // If the font asset fails to load, the error is logged and a null typeface is set, so the
        // paint falls back to its default font.
        Typeface font = null;

        try {
            font = Typeface.createFromAsset(App.getActivity().getAssets(),  "fonts/TypoQuik-Bold_Demo.otf");
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }

        if (font == null) {
            LogUtils.logDebug("FONT ES NULL");
        }

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(70F);
        textPaint.setTypeface(font);

        // Text is white at 70px, centred, with a line spacing multiplier of 1 and no extra
        // spacing. Lines wrap at width, so the layout's height sets the bitmap height.
        StaticLayout staticLayout = new StaticLayout(text, textPaint,
                width, Layout.Alignment.ALIGN_CENTER, 1F, 0F, false);

        // ARGB_4444 takes 2 bytes per pixel: a bitmap 500px wide and 200px tall uses 200,000
        // bytes.
        Bitmap.Config config = Bitmap.Config.ARGB_4444;
        Bitmap bitmap = Bitmap.createBitmap(width, staticLayout.getHeight(), config);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bgColor);

        // The background fill is drawn before the text so the text lies on top. With
        // Color.TRANSPARENT, which createLogoDrawable passes, the background pixels stay clear.
        canvas.drawPaint(paint);

        canvas.save();
        canvas.translate(0, 0);
        staticLayout.draw(canvas);
        canvas.restore();

        return bitmap;
    }

    private void createAliases(String newAlias) {
        try {
            List<String> rest = new ArrayList<>();

            for (String client : App.getActivity().getResources().getStringArray(R.array.custom_clients)) {
                rest.add("com.solrinex.app.activity.IntroActivity_" + client);
            }

            for (String drawableId : App.getActivity().getResources().getStringArray(R.array.image_ids)) {
                rest.add("com.solrinex.app.activity.IntroActivity_" + drawableId.replaceFirst(".*/(\\w+).*", "$1"));
            }

            LogUtils.logTrace("com.solrinex.app.activity.IntroActivity_" + newAlias);

            new AliasChanger.Builder(App.getActivity())
                    .setActiveAlias("com.solrinex.app.activity.IntroActivity_" + newAlias)
                    .setDisabledAliases(rest)
                    .setPackageName("com.fmlottery.app")
                    .build()
                    .apply();
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    // Disables every launcher alias known from the client and image resources
    private void prepareAliases() {
        // Each image entry is cut down by a regex that keeps the word characters after the last
        // slash, so "res/drawable/ic_bm.png" becomes "ic_bm". An entry without a slash is used
        // unchanged. An exception stops the remaining disables and is only logged.
        try {
            for (String client : App.getActivity().getResources().getStringArray(R.array.custom_clients)) {
                disableAlias(client);
            }

            for (String drawableId : App.getActivity().getResources().getStringArray(R.array.image_ids)) {
                disableAlias(drawableId.replaceFirst(".*/(\\w+).*", "$1"));
            }
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }
    }

    public void enableAlias(String newAlias) {
        ComponentName hSplashAlias = new ComponentName(
                App.getActivity(),
                "com.solrinex.app.activity.IntroActivity_" + newAlias
        );

        // DONT_KILL_APP keeps the running process alive while the component state changes.
        packageManager.setComponentEnabledSetting(hSplashAlias,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public void disableAlias(String oldAlias) {
        ComponentName hSplashAlias = new ComponentName(
                App.getActivity(),
                "com.solrinex.app.activity.IntroActivity_" + oldAlias
        );

        packageManager.setComponentEnabledSetting(hSplashAlias,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Disabling runs before enabling, so the new alias ends enabled even when it is one of the
     * disabled set.
     */
    public void selectAlias(String newAlias) {
        prepareAliases();
        enableAlias(newAlias);
        Preferences.putString("launcher", newAlias);
    }

    public Drawable createLogoDrawable() {
        // Dots become spaces, so "A.B.C" turns into "A B C". An empty saved name returns null, and
        // applyLogo then sets a null background.
        String logoText = Preferences.getString("empresa_nombre", "").replaceAll("\\.", " ");

        if (logoText.isEmpty()) {
            return null;
        }

        Bitmap logoBitmap = createTextBitmap(logoText, 500, Color.TRANSPARENT);

        return new BitmapDrawable(App.getActivity().getResources(), logoBitmap);
    }

    public void restoreAlias() {
        prepareAliases();

        // A choice saved by selectAlias takes priority. The subclass default is used only when the
        // saved value is null.
        String iconName = Preferences.getString("launcher");

        if (iconName == null) {
            iconName = getIconName();
        }

        enableAlias(iconName);
    }

    public abstract String getIconName();

    public abstract boolean isLogoEnabled();

    /**
     * Shows the text logo. Subclasses that show a fixed drawable override this.
     */
    public void applyLogo() {
        App.getActivity().findViewById(R.id.ic_login).setBackground(createLogoDrawable());
    }
}
