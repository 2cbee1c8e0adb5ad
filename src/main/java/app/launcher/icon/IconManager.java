/*
 * Holds the single IconSwitcher chosen for the saved company and forwards icon queries and actions
 * to it. selectSwitcher must run before any other method, since switcher stays null until then.
 * setIcon changes the launcher alias on the device and then reports the choice to the server.
 */
package app.launcher.icon;

import app.model.Company;
import app.server.net.ServerManager;
import app.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IconManager {
    public static IconSwitcher switcher;

    public static String getIconName() {
        return switcher.getIconName();
    }

    /**
     * The alias is switched before the request is built, so if building the JSON fails, the local
     * change stays and the server is not told.
     */
    public static void setIcon(String iconName) {
        switcher.selectAlias(iconName);

        JSONObject requestMessg = new JSONObject();
        try {
            requestMessg.put("action", "APP_CHANGE_APP_ICON");
            requestMessg.put("icon", iconName);
            ServerManager.sendRequest(requestMessg);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    public static boolean usesCustomIcon() {
        return switcher.isLogoEnabled();
    }

    /**
     * The hasZona check overrides any company id. A missing id becomes "0", which matches no case
     * and falls through to the default switcher.
     */
    public static void selectSwitcher() {
        String companyId = Company.getSavedCompanyId();
        if (companyId == null) {
            companyId = "0";
        }

        if (Company.hasZona()) {
            switcher = new DefaultIconSwitcher();
            return;
        }

        switch (companyId) {
            case "150282747016984512":
                switcher = new BmIconSwitcher();
                break;
            case "151328657248175200":
                switcher = new MgIconSwitcherAlt();
                break;
            case "21181":
                switcher = new MgIconSwitcher();
                break;
            default:
                switcher = new DefaultIconSwitcher();
        }
    }

    public static void applyIcon() {
        switcher.applyLogo();
    }

    public static void restoreIcon() {
        switcher.restoreAlias();
    }
}
