/*
 * Holds process-wide static state that other classes read without a reference being passed in.
 * This covers the current activity, which DialogHelper uses to show dialogs and
 * handleCompanyResponse uses for UI-thread work, the application context, used for preferences,
 * storage paths and starting activities, and the session id. setContext must run before init,
 * getExternalDir, getPicDir or killApp, because all of them use context. The class also starts the
 * server connection, keeps printer and paper settings in Preferences, and handles the server
 * replies for device registration, password change and notices by saving data and showing a
 * dialog.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.AppConfig;
import app.launcher.icon.IconManager;
import app.model.Company;
import app.model.Seller;
import app.server.net.ServerManager;
import app.ticket.print.PrinterManager;
import app.util.LogUtils;

import com.solrinex.app.Main;
import com.solrinex.app.activity.KillActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static holder of the current activity, the application context and the session id (the screen
 * the seller is on), plus the replies that belong to no screen.
 */
public class App {
    public static Activity activity;
    public static Main mainActivity;
    public static Context context;
    public static String sessionId = "";

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        App.activity = activity;
    }

    public static Main getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(Main mainActivity) {
        App.mainActivity = mainActivity;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        App.context = context;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        App.sessionId = sessionId;
    }

    /**
     * id must be non-null because equals is called on it; a reply carrying an id from before the
     * last setSessionId call compares false.
     */
    public static boolean isSessionId(String id) {
        return id.equals(sessionId);
    }

    public static String getAppVersion() {
        return AppConfig.VERSION_NAME;
    }

    /**
     * Opens the settings and, once a server is configured, the socket, so it is up by the time the
     * seller logs in.
     */
    public static void init() {
        // Preferences.init receives the context field, so setContext has to run before init.
        Preferences.init(context);
        if (ServerManager.hasServerConfig()) {
            ServerManager.startServer();
        }
    }

    /**
     * Stops the socket for good and clears the task through KillActivity.
     */
    public static void killApp() {
        ServerManager.killServer();
        Intent intent = new Intent(context, KillActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static String getExternalDir() {
        // Both paths are in the app's own external files directory, and the pictures path is its
        // Pictures subfolder.
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    public static String getPicDir() {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    /**
     * "80mm" prints 48 columns; any other width 31. A setting of the terminal, "58mm" when unset.
     */
    public static String getPaperWidth() {
        return Preferences.getString(Preferences.paperWidth, "58mm");
    }

    public static String getPrinter() {
        return Preferences.getString(Preferences.printer);
    }

    /**
     * Saves the chosen Bluetooth printer and links to it at once.
     */
    public static void registerPrinter(String mac) {
        Preferences.putString(Preferences.printer, mac);
        // The new address is saved before the printer is stopped and created again.
        PrinterManager.stopPrinter();
        PrinterManager.createPrinter();
    }

    /**
     * Runs after the login data is applied: a company that forces updates and runs another version
     * gets the update dialog.
     */
    public static void scheduleDelayedCheck() {
        // The check runs on the main looper 3000 ms after this call, not at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Company.needsUpdate()) {
                    Dialogs.showUpdateDialog();
                }
            }
        }, 3000);
    }

    public static void sendNotify(String type) {
        JSONObject json = new JSONObject();
        try {
            // For type "x", the query sent is {"action":"APP_NOTIFY","tipo":"x"}.
            json.put("action", "APP_NOTIFY");
            json.put("tipo", type);
            ServerManager.sendQuery(json);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * APP_REGISTER_DEVICE: the terminal now belongs to the company in data.
     */
    public static void handleCompanyResponse(JSONObject json) {
        try {
            // A missing success or msg key throws JSONException, which is only logged, so the
            // seller sees no dialog.
            if (json.getBoolean("success")) {
                JSONObject data = json.getJSONObject("data");
                Preferences.putString(Preferences.companyId, data.getString("id"));
                Preferences.putString(Preferences.companyName, data.getString("nombre"));
                // The zone flag is stored as text, just as getString returns it, not as a boolean.
                Preferences.putString(Preferences.companyIsZone, data.getString("eszona"));
                // The icon switcher is selected and the icon restored on the calling thread. Only
                // applyIcon moves to the UI thread, through the activity field, which must be set.
                IconManager.selectSwitcher();
                IconManager.restoreIcon();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IconManager.applyIcon();
                    }
                });
                DialogHelper.showAlertMessage(json.getString("msg"));
            } else {
                DialogHelper.showErrorDialog(json.getString("msg"));
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * APP_CAMBIO_CLAVE: on success the saved password becomes the new one, so the next automatic
     * login uses it.
     */
    public static void onPasswordChangeResult(JSONObject json) {
        // Only a reply whose success is true changes the saved password, and a missing success key
        // counts as false.
        if (json.optBoolean("success")) {
            Preferences.putString(Preferences.password, json.optString("pass"));
        }
        // The result dialog is shown in both cases.
        handleResponse(json);
    }

    /**
     * APP_NOTIFY: the answer to sendNotify, or a notice the office pushes.
     */
    public static void handleResponse(JSONObject json) {
        // Closes any progress dialog opened through showMessageDialog before the result dialog is
        // queued.
        DialogHelper.dismissAlert();
        try {
            if (json.getBoolean("success")) {
                DialogHelper.showAlertMessage(json.getString("msg"));
            } else {
                DialogHelper.showErrorDialog(json.getString("msg"));
            }
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    public static void forwardEvent(JSONObject json) {
        Seller.logTerminalTouch(json);
    }
}
