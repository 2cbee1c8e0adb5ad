/*
 * Static wrapper around one SharedPreferences file opened in private mode, together with the key
 * names stored in it. init must run before the other accessors. Only the two-argument getString
 * checks for a null prefs and falls back to its default; every other method calls prefs directly.
 * Writes go through edit().apply(), so the in-memory value changes at once and the disk write
 * finishes in the background.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    /**
     * Returns the given default until init has run, e.g. getString(theme, "themeDefault") gives
     * "themeDefault" before init and the stored value afterwards.
     */
    public static String getString(String key, String value) {
        return prefs == null ? value : prefs.getString(key, value);
    }

    /**
     * Shared by all the static methods; it is null until init sets it, and init never replaces it
     * afterwards.
     */
    public static SharedPreferences prefs;
    public static final String prefsFile = "fmlottery_sesdb";

    public static final String serverUrl = "server_url";
    public static final String serverIp = "server_ip";

    public static final String printer = "printer";
    public static final String paperWidth = "paper_width";

    public static final String companyId = "empresa_id";
    public static final String companyName = "empresa_nombre";
    public static final String companyIsZone = "empresa_eszona";

    public static final String launcher = "launcher";

    public static final String ticketContact = "ticket_contact";
    public static final String ticketPhone = "ticket_phone";

    public static final String contactsTicketNone = "contacts_ticket_none";
    public static final String contactsTicketWhatsapp = "contacts_ticket_whatsapp";
    public static final String contactsTicketWhatsappSelected = "contacts_ticket_whatsapp_selected";

    public static final String avatar = "avatar";
    public static final String profileBg = "profile_bg";
    public static final String theme = "theme";
    public static final String password = "password";

    public static final String configTicketCombinar = "config_ticket_combinar";
    public static final String configTicketDetectarOrigen = "config_ticket_detectar_origen";
    public static final String configTicketDetectarDuplicados = "config_ticket_detectar_duplicados";
    public static final String configJugadasPale = "config_jugadas_pale";
    public static final String configJugadasLoteria = "config_jugadas_loteria";

    public static void init(Context ctx) {
        // The null check makes later init calls do nothing, so the file opened from the first
        // Context is kept for the life of the process.
        if (prefs == null) {
            prefs = ctx.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        }
    }

    public static void removeValue(String key) {
        prefs.edit().remove(key).apply();
    }

    public static boolean getBoolean(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    public static String getString(String key) {
        // Gives null when the key has never been stored or has been removed with removeValue.
        return prefs.getString(key, null);
    }

    public static void putString(String key, String value) {
        // Because apply updates memory immediately, a getString right after this call already sees
        // the new value.
        prefs.edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }


    public static boolean contains(String key) {
        return prefs.contains(key);
    }

}
