/*
 * Drives the logged-in app through Host against the stub server, checking both what the screen
 * shows and what the terminal kept in its preferences or sent to the server. Each test first calls
 * host.login and then works through the drawer's main or config items. The inherited shows returns
 * the screen text so further checks can run on it. Server-side effects are read back through
 * LotteryServer getters, and awaitRequest waits for requests the app sends in the background.
 */
package com.fmlottery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinex.app.Main;
import com.solrinex.app.activity.IconPickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import app.avatar.AvatarGridFragment;
import app.core.App;
import app.lottery.combinations.BetRegistry;
import app.settings.http.ApkUpdater;
import app.ui.dialogs.AvatarDialog;
import app.ui.gallery.TabsPagerAdapter;
import app.util.DeviceUtils;
import stubserver.LotteryServer;

/** The account and config menu, the office notice, about and exit, and what the server pushes. */
public class AccountTest extends HostCase {

    /**
     * The preferences file the app keeps its session and settings in, read directly to see what
     * was saved.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fmlottery_sesdb", Context.MODE_PRIVATE);
    }

    /**
     * Opens the password dialog from the config menu, fills its three fields and confirms. The 1 s
     * wait lets the server's answer arrive before the caller checks the result.
     */
    private void changePassword(String current, String next, String confirm) {
        host.config("config_menu_cambio_clave");
        host.type("clave_actual", current);
        host.type("clave_nueva", next);
        host.type("clave_nueva_confirm", confirm);
        host.button("positive");
        host.waitMs(1000);
    }

    /**
     * Clearing the request log before the reconnect makes the APP_AUTOLOGIN read afterwards the
     * one sent with the new password. The server must still tie this terminal's serial to seller
     * 10.
     */
    @Test
    public void aNewPasswordIsSavedAndTheNextAutomaticLoginUsesIt() throws Exception {
        host.login("1234");
        changePassword("1234", "2468", "2468");
        shows("Clave cambiada correctamente");
        assertEquals("2468", prefs().getString("password", null));

        host.server.clearRequests();
        host.reconnect();
        assertEquals("2468", host.server.getLastRequest("APP_AUTOLOGIN").getString("pass"));
        assertEquals("10", host.server.getSellerOf(Host.SERIAL));
    }

    /**
     * Two refusals in a row: OK closes the first error before the second attempt. Neither the
     * saved password nor the server's copy may change.
     */
    @Test
    public void aWrongCurrentPasswordOrADifferentConfirmationIsRefused() throws Exception {
        host.login("1234");
        changePassword("9999", "2468", "2468");
        shows("La clave actual es incorrecta");
        host.button("OK");
        changePassword("1234", "2468", "2469");
        shows("La clave nueva y su confirmación no coinciden");
        assertEquals("1234", prefs().getString("password", null));
        assertEquals("1234", host.server.getSellerPassword("10"));
    }

    /**
     * The third swatch (child index 2) of the colour grid is the red one. Choosing it saves and
     * sends the theme and recreates Main. The old instance must be destroyed, and the new toolbar
     * must use the red lightened by 0.03 through DeviceUtils.lightenColor. The add_numero field
     * shows that the sale screen came back.
     */
    @Test
    public void aThemeColourIsSavedSentAndTheAppRestartsInIt() throws Exception {
        host.login("1234");
        Main before = (Main) host.top();
        host.config("config_menu_theme");
        shows("Seleccione un color");
        // The grid is found by walking the dialog's views, since no id is used to reach it.
        View red = ((ViewGroup) findGrid(host.dialog().getWindow().getDecorView())).getChildAt(2);
        red.performClick();
        host.waitMs(500);

        assertEquals("themeRed", prefs().getString("theme", null));
        host.server.awaitRequest("CHANGE_THEME", 2000);
        assertEquals("themeRed", host.server.getSellerSettings("10").get("theme"));
        Main after = (Main) host.top();
        assertNotSame(before, after);
        assertTrue(before.isDestroyed());
        int themeRed = after.getResources().getColor(R.color.themeRed);
        Toolbar toolbar = after.findViewById(R.id.toolbar);
        assertEquals(DeviceUtils.lightenColor(themeRed, 0.03f), ((ColorDrawable) toolbar.getBackground()).getColor());
        shows("[add_numero]");
    }

    /**
     * Background row 1 maps to bg02 and must be the drawable on the background view. Each of the
     * three avatar tabs lists two drawables. Tapping adapter position 1 of the girl tab closes the
     * dialog and sets girl02. Both choices must also reach the server's settings for seller 10.
     */
    @Test
    public void aBackgroundAndAnAvatarArePickedShownAndSent() throws Exception {
        host.login("1234");
        host.config("config_menu_bg");
        shows("Fondo");
        host.item("1");
        assertEquals("bg02", prefs().getString("profile_bg", null));
        assertEquals(R.drawable.bg02, shadowOf(((ImageView) host.find("background")).getDrawable()).getCreatedFromResId());

        host.drawer("config_menu_pic");
        String screen = shows("Hombre");
        assertTrue(screen, screen.contains("Mujer") && screen.contains("Animal"));
        host.click("Mujer");
        AvatarDialog avatars = (AvatarDialog) Main.fragmentManager.findFragmentByTag("avatar");
        TabsPagerAdapter tabs = (TabsPagerAdapter) avatars.viewPager.getAdapter();
        String[] categories = {"boy", "girl", "animal"};
        for (int i = 0; i < categories.length; i++) {
            // Each tab's items are the resource ids of its category's 01 and 02 drawables, in that
            // order.
            assertEquals(Arrays.asList(resId(categories[i] + "01"), resId(categories[i] + "02")), ((AvatarGridFragment) tabs.getItem(i)).items);
        }
        RecyclerView girls = tabs.getItem(avatars.viewPager.getCurrentItem()).getView().findViewById(R.id.recyclerView);
        // Position 1 of the girl tab is girl02; the tab shown is the one "Mujer" selected.
        girls.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.idle();
        assertNull(host.dialog());
        assertEquals("girl02", prefs().getString("avatar", null));
        Bitmap avatar = ((BitmapDrawable) ((ImageView) host.find("avatar")).getDrawable()).getBitmap();
        assertEquals(R.drawable.girl02, shadowOf(avatar).getCreatedFromResId());

        host.server.awaitRequest("CHANGE_BG", 2000);
        host.server.awaitRequest("CHANGE_AVATAR", 2000);
        assertEquals("bg02", host.server.getSellerSettings("10").get("theme_bg"));
        assertEquals("girl02", host.server.getSellerSettings("10").get("avatar"));
    }

    /**
     * The icon picker offers four icons, and position 1 is the red one. Afterwards exactly one
     * launcher alias is enabled and the other five are disabled. The choice is sent to the server
     * as app_icon.
     */
    @Test
    public void theChosenAppIconBecomesTheOnlyLauncherEntry() throws Exception {
        host.login("1234");
        host.config("config_menu_cambio_appicon");
        assertEquals(IconPickerActivity.class, host.top().getClass());
        GridView grid = (GridView) host.find("gridView");
        assertEquals(4, grid.getCount());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        host.waitMs(500);
        assertEquals(Main.class, host.top().getClass());
        shows("Icono cambiado");

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each launcher alias is this prefix plus the icon name; Host.resolve maps them all back
        // to IntroActivity when one is started.
        String alias = "com.solrinex.app.activity.IntroActivity_";
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(RuntimeEnvironment.getApplication(), alias + "ic_app_red")));
        for (String other : new String[] {"ic_app_default", "ic_app_green", "ic_app_blue", "bm", "mg"}) {
            assertEquals(other, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(RuntimeEnvironment.getApplication(), alias + other)));
        }
        host.server.awaitRequest("APP_CHANGE_APP_ICON", 2000);
        assertEquals("ic_app_red", host.server.getSellerSettings("10").get("app_icon"));
    }

    /** Downloads the APK: its progress, the file saved and the install started. */
    private void checkDownload() throws Exception {
        host.waitMs(1500);
        assertTrue(shownDialogsText().contains("Descargando..."));
        // The progress dialog was shown during the download, since its text is among the shown
        // dialogs, but it must be closed by the end.
        assertFalse(ApkUpdater.getProgressDialog().isShowing());
        File apk = new File(App.getExternalDir(), "fmapp.apk");
        // The saved file must match the server's APK byte for byte, compared here as text.
        assertEquals(new String(Files.readAllBytes(host.server.apkFile().toPath())), new String(Files.readAllBytes(apk.toPath())));
        // The install intent is the last one Host collected instead of opening it. Clearing the
        // list lets a later check see only new intents.
        Intent install = host.external.get(host.external.size() - 1);
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals("content://com.fmlottery.app.provider/external_files/fmapp.apk", install.getDataString());
        host.external.clear();
    }

    @Test
    public void anUpdateDownloadsTheApkAndStartsItsInstall() throws Exception {
        host.login("1234");
        host.config("config_menu_update");
        checkDownload();
    }

    /**
     * The stub server is stopped so the test can hold the APK port itself, on loopback with a
     * backlog of 5. It sends 4096 zero bytes and then resets the connection. No install may start,
     * no file may be left behind, and the bad-APK message must show.
     */
    @Test
    public void aDownloadCutShortIsNotInstalled() throws Exception {
        host.login("1234");
        host.server.stop();
        try (ServerSocket apkPort = new ServerSocket(LotteryServer.APK_PORT, 5, InetAddress.getLoopbackAddress())) {
            host.config("config_menu_update");
            Socket s = apkPort.accept();
            s.getOutputStream().write(new byte[4096]);
            s.setSoLinger(true, 0);   // the connection is reset partway
            s.close();
            host.waitMs(1500);
        }
        assertTrue(host.external.isEmpty());
        assertFalse(new File(App.getExternalDir(), "fmapp.apk").exists());
        shows(app.core.Strings.getStringById(R.string.update_bad_apk));
    }

    /**
     * With autoupdate on and the same version, nothing is offered within 3.5 s. Raising
     * app_version and reconnecting makes the automatic login offer it, and accepting runs the same
     * download checks. Finally, with no active network, a manual update shows the no-connection
     * message.
     */
    @Test
    public void anUpdateIsOfferedAfterLoginOnlyWhenForcedAndNeedsTheNetwork() throws Exception {
        host.server.putCompany("app_autoupdate", 1);
        host.login("1234");
        host.waitMs(3500);
        assertFalse(host.show().contains("Actualización disponible"));   // the same version

        // a new version: offered after the automatic login that follows a reconnect
        host.server.putCompany("app_version", "8.1.0");
        host.reconnect();
        host.waitMs(3500);
        shows("Actualización disponible");
        host.button("positive");
        checkDownload();

        // A null active network is how the shadow ConnectivityManager reports that there is no
        // connection.
        shadowOf((ConnectivityManager) host.top().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.config("config_menu_update");
        host.waitMs(500);
        shows("No hay conexión a Internet");
    }

    /**
     * The notification dialog lists the options, and choosing "Llamarme" must send a notification
     * whose tipo is "llamar".
     */
    @Test
    public void theOfficeIsNotified() throws Exception {
        host.login("1234");
        host.drawer("menu_notificaciones");
        String screen = shows("Necesito papel");
        assertTrue(screen, screen.contains("Reportar pérdida") && screen.contains("Llamarme"));
        host.item("Llamarme");
        host.waitMs(1000);
        shows("Notificación enviada a la oficina: solicitud de llamada");
        assertEquals("llamar", host.server.getNotifications().get(0).getString("tipo"));
    }

    /**
     * About shows the version. Exit asks first: negative keeps Main with no dialog, while positive
     * closes every activity and leaves the server with no connection.
     */
    @Test
    public void aboutShowsTheVersionAndExitAsksFirst() throws Exception {
        host.login("1234");
        host.drawer("menu_info");
        String screen = shows("Acerca de");
        assertTrue(screen, screen.contains("Version 8.0.3"));
        host.button("positive");

        host.drawer("menu_exit");
        shows("¿Desea salir de la aplicación?");
        host.button("negative");
        assertEquals(Main.class, host.top().getClass());
        assertNull(host.dialog());

        host.drawer("menu_exit");
        host.button("positive");
        host.waitMs(500);
        assertNull(host.top());
        assertEquals(0, host.server.getConnectionCount());
    }

    /**
     * Location is denied before login, yet login and exit behave as with the permission granted.
     */
    @Test
    public void withLocationRefusedTheSellerStillExits() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        host.login("1234");
        assertEquals(Main.class, host.top().getClass());
        host.drawer("menu_exit");
        host.button("positive");
        host.waitMs(500);
        assertNull(host.top());
        assertEquals(0, host.server.getConnectionCount());
    }

    /**
     * Three pushes replace the company, seller and lottery data. The recargas item is visible
     * before and hidden once the seller push sets recargas_enabled to 0. The pushed lottery
     * "Nacional" must not be offered in the lottery picker, while "Loteka" still is.
     */
    @Test
    public void theOfficesChangesToCompanySellerAndLotteriesArePushed() throws Exception {
        host.login("1234");
        assertTrue(((Main) host.top()).navigationView.getMenu().findItem(R.id.menu_recargas).isVisible());
        push(new JSONObject().put("action", "PANEL_TOUCH_EMPRESA").put("nombre", "Banca La Fortuna")
                .put("eslogan", "Suerte segura").put("telefono", "809-555-0199").put("use_ventel", 0)
                .put("ticket_pie1", "a").put("ticket_pie2", "b").put("ticket_pie3", "c").put("mezclar", 0)
                .put("timezone", "America/Santo_Domingo")
                .put("combinaciones", new JSONArray().put(new JSONObject().put("c", "QN").put("a", "Q").put("n", "Quiniela").put("e", 1))));
        push(new JSONObject().put("action", "PANEL_TOUCH_VENDEDOR").put("name", "Juan P. Pérez")
                .put("phone", "809-555-0112").put("recargas_enabled", 0).put("gps", 0));
        push(new JSONObject().put("action", "PANEL_TOUCH_LOTERIA").put("id", "1").put("formato", "dominicana")
                .put("abreviado", "NA").put("nombre", "Nacional").put("apertura", "00:00").put("cierre", "00:00").put("estatus", 1));
        // An empty id only opens the drawer, so its header can be read.
        host.drawer("");
        String screen = shows("[empresa] Banca La Fortuna");
        assertTrue(screen, screen.contains("[nombre] Juan P. Pérez"));
        assertFalse(((Main) host.top()).navigationView.getMenu().findItem(R.id.menu_recargas).isVisible());
        host.back();
        host.click("add_loteria");
        screen = shows("Loteka");
        assertFalse(screen, screen.contains("Nacional"));
    }

    /**
     * Each pushed action reaches its own handler. TOUCH_TERMINAL shows no dialog, APP_NOTIFY shows
     * its message, and APP_COMBINAR adds one bet worth $10.00. CATCH_ERROR shows a toast, and
     * APP_PIN makes the app answer with its serial.
     */
    @Test
    public void pushedNoticesCombinationsErrorsAndPingsReachTheirHandlers() throws Exception {
        host.login("1234");
        push(new JSONObject().put("action", "TOUCH_TERMINAL"));
        assertNull(host.dialog());
        push(new JSONObject().put("action", "APP_NOTIFY").put("success", true).put("msg", "Mañana no hay sorteo"));
        shows("Mañana no hay sorteo");
        host.button("OK");
        push(new JSONObject().put("action", "APP_COMBINAR").put("success", true).put("jugadas", new JSONArray()
                .put(new JSONObject().put("numero", "12").put("loteria", "NA").put("valor", "10").put("jugstr", "QN"))));
        assertEquals(1, BetRegistry.getBetCount());
        shows("[add_total] $10.00");
        push(new JSONObject().put("action", "CATCH_ERROR"));
        shows("== toast CATCH_ERROR");
        host.server.clearRequests();
        push(new JSONObject().put("action", "APP_PIN"));
        assertEquals(Host.SERIAL, host.server.awaitRequest("APP_PIN", 2000).getString("serial"));
    }

    // ------------------------------------------------------------------ helpers
    private void push(JSONObject message) {
        host.server.push(message);
        host.waitMs(500);
    }

    /**
     * Resolves a drawable's resource id by name, as the tabs' item lists hold them.
     */
    private static int resId(String drawable) {
        return Host.resId(drawable, "drawable");
    }

    /**
     * Depth-first search for the first GridLayout in the tree; returns null when there is none.
     */
    private static View findGrid(View v) {
        if (v instanceof GridLayout) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findGrid(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Collects the text of every dialog ShadowDialog lists, not only the top one, so a dialog
     * already closed is still read.
     */
    private static String shownDialogsText() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) text(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Depth-first, one line per TextView, including its children when it is a group.
     */
    private static void text(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
