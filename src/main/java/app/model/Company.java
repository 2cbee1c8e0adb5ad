/*
 * Keeps one shared Company object whose fields are filled from server JSON and read through static
 * getters. loadFromJson takes the full response, reads the object under "data", then loads ticket
 * flags, stores the id and name in Preferences, sets the time zone, base date and clock, and loads
 * bet combinations. updateFromJson applies a later refresh from a flat object and posts name and
 * icon updates to the UI thread. The three ticket-mode queries defer to Seller whenever the seller
 * has any ticket flag set, so Seller must be loaded for them to reflect the seller's settings.
 */
package app.model;

import app.avatar.MainScreen;
import app.core.App;
import app.core.Preferences;
import app.lottery.combinations.BetRegistry;
import app.util.DeviceUtils;
import app.util.LogUtils;
import app.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Company {

    /**
     * Replaced by reset, so a reference kept from getInstance before a reset still points at the
     * old object.
     */
    public static Company instance = new Company();

    public String id;
    public String name;
    public String slogan;
    public String phone;
    public int useVentel;
    /**
     * Starts at 1 and no method here changes it, so isReady is true for every fresh instance.
     */
    public int ready = 1;
    public String ticketFooter1;
    public String ticketFooter2;
    public String ticketFooter3;
    public String appApk;
    public String appVersion;
    public int autoUpdate;
    public int printer;
    public int whatsapp;
    public int none;
    public int mix;

    public static boolean isMixEnabled() {
        return instance.mix > 0;
    }

    public static String getAppApk() {
        return instance.appApk;
    }

    /**
     * Keys are read in order; if one is missing, the JSONException is logged, fields set so far
     * keep their new values, and every later step is skipped, including the clock sync and the
     * combinations load.
     */
    public static void loadFromJson(JSONObject obj) {
        try {
            obj = obj.getJSONObject("data");
            instance.id = obj.getString("id");
            instance.name = obj.getString("empresa");
            instance.slogan = obj.getString("eslogan");
            instance.phone = obj.getString("telefono");
            instance.useVentel = obj.getInt("use_ventel");
            instance.ticketFooter1 = obj.getString("ticket_pie1");
            instance.ticketFooter2 = obj.getString("ticket_pie2");
            instance.ticketFooter3 = obj.getString("ticket_pie3");
            instance.appApk = obj.getString("app_apk");
            instance.appVersion = obj.getString("app_version");
            instance.autoUpdate = obj.getInt("app_autoupdate");
            instance.mix = obj.getInt("mezclar");


            loadTicketConfig(obj);

            saveToPreferences();
            // These calls run only if every earlier key was read; a missing "timezone" or "date"
            // key also skips the clock sync and the combinations load.
            TimeUtils.setTimeZoneId(obj.getString("timezone"));
            TimeUtils.setBaseDateTime(obj.getString("date"));
            TimeUtils.syncClock();

            BetRegistry.loadCombinations(obj);

        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    public static String getSlogan() {
        return instance.slogan;
    }

    /**
     * An absent "ticket_config" block resets all three flags to 0. A block missing a key throws
     * partway, so with "printer" present and "whatsapp" missing, printer gets the new value while
     * whatsapp and none keep their old ones.
     */
    public static void loadTicketConfig(JSONObject obj) {
        try {
            if (obj.has("ticket_config")) {
                JSONObject ticketObj = obj.getJSONObject("ticket_config");
                instance.printer = ticketObj.getInt("printer");
                instance.whatsapp = ticketObj.getInt("whatsapp");
                instance.none = ticketObj.getInt("none");
            } else {
                instance.printer = 0;
                instance.whatsapp = 0;
                instance.none = 0;
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    public static String getCompanyId() {
        // Returns an empty string instead of null before any company is loaded.
        return instance.id == null ? "" : instance.id;
    }

    public static String getName() {
        return instance.name;
    }

    public static String getSavedCompanyId() {
        // Reads the id written by saveToPreferences, so it survives reset and restarts, unlike
        // getCompanyId.
        return Preferences.getString("empresa_id");
    }

    public static String getPhone() {
        return instance.phone;
    }

    public static String getTicketFooter1() {
        return instance.ticketFooter1;
    }

    public static String getTicketFooter2() {
        return instance.ticketFooter2;
    }

    public static String getTicketFooter3() {
        return instance.ticketFooter3;
    }

    public static int getUseVentel() {
        return instance.useVentel;
    }

    /**
     * use_ventel 0 prints the company phone on tickets, 1 the phone and the seller, 2 only the
     * seller.
     */
    public static boolean showSeller() {
        // Both 1 and 2 return true; only 0 or less hides the seller.
        return instance.useVentel > 0;
    }

    public static boolean hasId() {
        return instance.id != null;
    }

    public static boolean isPrinterEnabled() {
        // When the seller has any ticket flag set, the seller's value wins even if it is 0; with
        // seller whatsapp 1 and printer 0 and company printer 1, this returns false.
        if (Seller.getInstance().hasTicketConfig())
            return Seller.getInstance().isPrinterEnabled();
        else
            return instance.printer == 1;
    }

    public static boolean usesNoTicket() {
        if (Seller.getInstance().hasTicketConfig())
            return Seller.getInstance().isTicketNone();
        else
            return instance.none == 1;
    }

    public static boolean usesWhatsappTicket() {
        if (Seller.getInstance().hasTicketConfig())
            return Seller.getInstance().isTicketWhatsapp();
        else
            return instance.whatsapp == 1;
    }

    public static boolean needsUpdate() {
        if (instance.autoUpdate == 1) {
            // Any difference in the version string triggers an update, not only an older one; with
            // autoUpdate other than 1 this is always false.
            return !App.getAppVersion().equals(instance.appVersion);
        }
        return false;
    }

    public static boolean hasZona() {
        // Reads a stored preference rather than a field of this object.
        return DeviceUtils.isTrueFlag(Preferences.getString("empresa_eszona"));
    }

    public static boolean isReady() {
        return instance.ready == 1;
    }

    /**
     * Expects the fields at the top level, reads the name from "nombre" rather than "empresa", and
     * leaves id, app version and auto-update as they were. Only the time zone is reset; the base
     * date and clock sync are not touched here.
     */
    public void updateFromJson(JSONObject obj) {
        LogUtils.logWarn("Empresa.touch()");
        try {
            name = obj.getString("nombre");
            slogan = obj.getString("eslogan");
            phone = obj.getString("telefono");
            useVentel = obj.getInt("use_ventel");
            ticketFooter1 = obj.getString("ticket_pie1");
            ticketFooter2 = obj.getString("ticket_pie2");
            ticketFooter3 = obj.getString("ticket_pie3");
            instance.mix = obj.getInt("mezclar");
            TimeUtils.setTimeZoneId(obj.getString("timezone"));

            // View updates are posted to the UI thread; the runnable runs later, after this method
            // has continued.
            App.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.getMainActivity().updateCompanyName();
                }
            });

            loadTicketConfig(obj);
            saveToPreferences();
            BetRegistry.loadCombinations(obj);
            // Option icons are refreshed only while the "vender" session is active.
            if (App.isSessionId("vender")) {
                App.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainScreen.updateOptionIcons();
                    }
                });
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    public static Company getInstance() {
        return instance;
    }

    public static int getMix() {
        return instance.mix;
    }

    public static void reset() {
        // Puts a blank object in place, so getters return null or 0 until the next load; saved
        // preferences are not cleared.
        instance = new Company();
    }

    public static void saveToPreferences() {
        // Only the id and name are persisted; every other field lives only in memory.
        Preferences.putString("empresa_id", instance.id);
        Preferences.putString("empresa_nombre", instance.name);
    }
}
