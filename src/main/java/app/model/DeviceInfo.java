/*
 * Reports device facts: a stable generated id kept in memory and in private shared preferences,
 * the Wi-Fi MAC address, and build manufacturer, model and Android release. Only getUniqueId keeps
 * state, and only the emulator check combines other members.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.core.App;

import java.util.UUID;

public class DeviceInfo {

    public static final String uniqueIdKey = "PREF_UNIQUE_ID";
    /**
     * Null until the first getUniqueId call, then caches the id for the rest of the process.
     */
    public static String uniqueId = null;


    /**
     * Looks in memory, then in a preferences file named after the key, and only when both are
     * empty creates a random UUID. commit writes synchronously, so the id is on disk before it is
     * returned.
     */
    public static String getUniqueId() {
        if (uniqueId == null) {
            SharedPreferences sharedPrefs = App.getContext().getSharedPreferences(
                    uniqueIdKey, Context.MODE_PRIVATE);
            uniqueId = sharedPrefs.getString(uniqueIdKey, null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(uniqueIdKey, uniqueId);
                editor.commit();
            }
        }
        return uniqueId;
    }

    public static boolean isEmulator() {
        // True only when the manufacturer is "unknown" and the model is "Z91"; any other pair
        // returns false.
        return "unknown".equals(getManufacturer()) && "Z91".equals(getModel());
    }

    public static String getMacAddress() {
        // Uses the activity's application context to reach the Wi-Fi service and returns whatever
        // address it reports for the current connection.
        WifiManager manager = (WifiManager) App.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String address = info.getMacAddress(); // 00:11:22:33:44:55
        return address;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }
}
