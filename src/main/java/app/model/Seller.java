/*
 * Keeps one shared Seller whose profile and flags come from login and refresh JSON and are read
 * through static helpers. initFromJson reads the seller under "data" then "vendedor";
 * updateFromJson takes a flat object and posts UI updates to the UI thread. Its ticket flags
 * override the company's: Company asks hasTicketConfig before choosing whose flags to use. Avatar
 * and background names live in Preferences and are sent to the server, and a saved picture file
 * takes precedence over the named avatar.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.avatar.MainScreen;
import app.core.App;
import app.core.Preferences;
import app.server.net.ServerManager;
import app.util.LogUtils;
import app.util.QrBitmapUtils;

import com.solrinex.app.activity.LoginActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Seller {

    public static Seller instance = new Seller();

    public String id;
    public String type;
    public String name;
    public String phone;
    /**
     * Ticket flags start at 0, so hasTicketConfig is false and Company's flags apply until a
     * ticket config with a nonzero flag is loaded.
     */
    public int printer = 0;
    public int whatsapp = 0;
    public int none = 0;
    public int rechargesEnabled = 0;
    public int gps = 0;

    public static void setAvatar(String avatar) {
        Preferences.putString("avatar", avatar);
        // remove old picture file
        File oldFile = new File(getAvatarPath());
        if(oldFile.exists()) oldFile.delete();
        JSONObject json = new JSONObject();
        try {
            json.put("action", "CHANGE_AVATAR");
            json.put("avatar", avatar);
            ServerManager.sendRequest(json);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
        // Called directly on the caller's thread, unlike the posted updates in updateFromJson.
        App.getMainActivity().updateAvatar();
    }

    public static void initFromJson(JSONObject json) {
        LogUtils.logWarn("Vendedor.init()");
        try {
            // A missing key stops the read and is logged; earlier fields keep their new values and
            // the ticket config is not reloaded.
            JSONObject data = json.getJSONObject("data");
            data = data.getJSONObject("vendedor");
            getInstance().id = data.getString("id");
            getInstance().type = data.getString("tipo");
            getInstance().name = data.getString("name");
            getInstance().phone = data.getString("phone");
            getInstance().rechargesEnabled = data.getInt("recargas_enabled");
            getInstance().gps = data.getInt("gps");
            loadTicketConfig(data);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    public static void setProfileBg(String bgName) {
        Preferences.putString("profile_bg", bgName);
        // The view is updated before the request is sent, the reverse of setAvatar.
        App.getMainActivity().updateBackground();
        JSONObject json = new JSONObject();
        try {
            json.put("action", "CHANGE_BG");
            json.put("bg", bgName);
            ServerManager.sendRequest(json);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    public static void updateFromJson(JSONObject json) {
        LogUtils.logWarn("Vendedor.touch()");
        try {
            // Expects the fields at the top level, and leaves id and type unchanged.
            getInstance().name = json.getString("name");
            getInstance().phone = json.getString("phone");
            App.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.getMainActivity().updateUserName();
                }
            });
            // Both values are final so the runnable can compare them after this method returns;
            // old 0 and new 1 refresh the recharge visibility, equal values skip it.
            final int newRechargesEnabled = json.getInt("recargas_enabled");
            final int oldRechargesEnabled = getInstance().rechargesEnabled;
            getInstance().rechargesEnabled = json.getInt("recargas_enabled");
            getInstance().gps = json.getInt("gps");
            loadTicketConfig(json);
            if (App.isSessionId("vender")) {
                App.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainScreen.updateOptionIcons();
                        if(oldRechargesEnabled != newRechargesEnabled) {
                            App.getMainActivity().updateRecargasVisibility();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * Reads the seller again from the data of the last login.
     */
    public static void load() {
        initFromJson(LoginActivity.getLoginData());
    }

    public static void setType(String type) {
        getInstance().type = type;

    }

    public static void logTerminalTouch(JSONObject json) {
        LogUtils.logWarn("Vendedor.touchTerminal()");
    }

    public static String getAvatar() {
        return Preferences.getString("avatar");
    }


    /**
     * Same rules as Company's version: an absent block zeroes all three flags, and a missing key
     * leaves later flags unchanged.
     */
    public static void loadTicketConfig(JSONObject json) {
        try {
            if (json.has("ticket_config")) {
                JSONObject data = json.getJSONObject("ticket_config");
                getInstance().printer = data.getInt("printer");
                getInstance().whatsapp = data.getInt("whatsapp");
                getInstance().none = data.getInt("none");
            } else {
                getInstance().printer = 0;
                getInstance().whatsapp = 0;
                getInstance().none = 0;
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    public static String getSellerId() {
        return instance.id;
    }

    public static Bitmap getAvatarBitmap() {
        // Tries the saved picture file, then the drawable named by the stored avatar, then the
        // "user" drawable; a drawable id of 0 is treated as not found.
        File avatarFile = new File(getAvatarPath());
        Bitmap bmp;
        if (avatarFile.exists()) {
            bmp = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
        } else {
            int avatarId = 0;
            String avatar = Preferences.getString("avatar");
            if (avatar != null) {
                avatarId = QrBitmapUtils.getDrawableId(avatar);
            }
            if (avatarId == 0) {
                avatarId = QrBitmapUtils.getDrawableId("user");
            }
            bmp = BitmapFactory.decodeResource(App.getActivity().getResources(), avatarId);
        }
        return bmp;
    }

    public static String getName() {
        return getInstance().name;
    }

    public static String getAvatarPath() {
        // A fixed file under the app's picture directory, shared by setAvatar and getAvatarBitmap.
        return App.getPicDir() + File.separator + "image_profile.jpg";
    }

    public static int getProfileBgResource() {
        // Same fallback as the avatar: the stored name, then "bg01" when no name is stored or no
        // drawable matches it.
        String profileBgName = Preferences.getString("profile_bg");
        int profileBgId = 0;
        if (profileBgName != null) {
            profileBgId = QrBitmapUtils.getDrawableId(profileBgName);
        }
        if (profileBgId == 0) {
            profileBgId = QrBitmapUtils.getDrawableId("bg01");
        }
        return profileBgId;
    }

    public static String getTheme() {
        // Falls back to "themeDefault" when no theme is stored.
        return Preferences.getString("theme", "themeDefault");
    }

    public static String getProfileBg() {
        return Preferences.getString("profile_bg");
    }

    public static boolean isRechargesEnabled() {
        LogUtils.logTrace("recargas_enabled:" + getInstance().rechargesEnabled);
        return getInstance().rechargesEnabled == 1;
    }

    public static boolean isPrinterEnabled() {
        return getInstance().printer == 1;
    }

    public static boolean isRechargeType() {
        return "recarga".equals(getInstance().type);
    }

    public static Seller getInstance() {
        return instance;
    }

    public static boolean isGpsEnabled() {
        return getInstance().gps == 1;
    }

    public boolean isTicketNone() {
        // These instance methods read the shared instance, not the object they are called on.
        return getInstance().none == 1;
    }

    public boolean isTicketWhatsapp() {
        return getInstance().whatsapp == 1;
    }

    public boolean hasTicketConfig() {
        // True when any one of the three flags is set; for example printer 0, whatsapp 1, none 0
        // sums to 1 and returns true.
        return (getInstance().printer + getInstance().whatsapp + getInstance().none) > 0;
    }
}
