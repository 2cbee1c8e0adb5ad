/*
 * Wraps one shared SocketClient in static methods, so screens can send JSON requests and get
 * replies without handling sockets. Outgoing requests go through sendQuery or sendWithMessage into
 * sendRequest. sendRequest adds the device serial and hands the JSON to the client only when
 * isConnected passes. Incoming text arrives on the client's reader thread in dispatchMessage,
 * which routes each object by its "action" field to a screen or model handler. startServer creates
 * the client once and reuses it; checkServerCode and ServerPingTask test a server before the
 * client is started.
 */
package app.server.net;

import app.avatar.AppState;
import app.avatar.ContactsFragment;
import app.avatar.CuadreFragment;
import app.avatar.ReportFragment;
import app.avatar.ReportsFragment;
import app.avatar.SettingsFragment;
import app.avatar.HomeFragment;
import app.avatar.TicketsFragment;
import app.core.App;
import app.core.Dialogs;
import app.core.DialogHelper;
import app.core.Preferences;
import app.core.Strings;
import app.lottery.combinations.LotteryRegistry;
import app.lottery.combinations.TicketActions;
import app.model.Company;
import app.model.DeviceInfo;
import app.model.Seller;
import app.recharge.Recharge;
import app.util.DeviceUtils;
import app.util.LogUtils;

import com.fmlottery.app.R;
import com.solrinex.app.activity.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager {

    public static final String serverIp = "203.0.113.10";
    public static final String primaryPort = "17000";
    public static final String secondaryPort = "19000";
    public static SocketClient client;
    public static String baseUrl = "https://server.example";
    public static final String CHECK_UPDATE_PATH = "/app/checkupdate";
    public static final String GET_APK_PATH = "/app/getapk";
    public static final String accountId = "3405803786";

    // the server code is the server's IPv4 address written as a number
    public static void checkServerCode(String serverCode){
        if(!DeviceUtils.isNetworkConnected()){
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.str_error_no_internet));
            return;
        }
        // A code that does not parse as a number becomes an empty address, which goes through the
        // same isValidIpv4 check. A valid address is probed asynchronously, and only
        // ServerPingTask starts the client. Any other address shows the bad-code toast and reopens
        // the server settings.
        String server_ip;
        try {
            server_ip = DeviceUtils.longToIp(Long.parseLong(serverCode));
        } catch (NumberFormatException e) {
            server_ip = "";
        }
        if(DeviceUtils.isValidIpv4(server_ip)){
            ServerPingTask task = new ServerPingTask(server_ip);
            task.execute();
        } else {
            DialogHelper.showOrangeToast(Strings.getStringById(R.string.settings_server_code_bad));
            Dialogs.showServerSettings();
        }
    }

    /**
     * Handles the reply to the APP_CONNECT handshake that SocketClient sends on each new
     * connection. An explicit success=false stops here, but a missing or malformed flag is only
     * logged and processing continues. Unless the session id is "intro", every accepted handshake,
     * including one after a reconnect, calls LoginActivity.tryAutoLogin.
     */
    public static void handleConnectResponse(JSONObject data) {
        try {
            if(!data.getBoolean("success"))
                return;
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
        if(!"intro".equals(App.getSessionId()))
            LoginActivity.tryAutoLogin();
    }

    public static void sendWithMessage(JSONObject json, String msg) {
        if(!isConnected())
            return;
        DialogHelper.showMessage(msg);
        sendRequest(json);
    }

    /**
     * Returns true only when there is a network and the client reports an open socket; every false
     * path first dismisses any alert and tells the user why. A missing client is created and
     * started here. SocketClient opens its socket on a background thread, so that same call
     * usually still sees connected as false, shows the connection toast and returns false. Its
     * extra connect() is ignored while a retry is pending.
     */
    public static boolean isConnected() {
        if(!DeviceUtils.isNetworkConnected()){
            DialogHelper.dismissAlert();
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.str_error_no_internet));
            return false;
        }
        if (client == null) {
            startServer();
        }
        if (!client.isConnected()) {
            DialogHelper.dismissAlert();
            DialogHelper.showOrangeToast(Strings.getStringById(R.string.socket_connection_error));
            client.connect();
            return false;
        }

        return true;
    }

    public static String getAppUrl(){
        return "http://server.example/app";
    }

    /**
     * Appends path unchanged to the stored server URL; CHECK_UPDATE_PATH and GET_APK_PATH already
     * begin with '/', so no separator is added.
     */
    public static String buildUrl(String path){
        return Preferences.getString(Preferences.serverUrl, "") + path;
    }

    /**
     * Every outgoing message passes through here, so each one carries the device serial, replacing
     * any "serial" already in the JSON. A JSON error while adding it is only logged. When
     * isConnected fails, the message is dropped, not queued.
     */
    public static void sendRequest(JSONObject json) {
        try {
            json.put("serial", DeviceInfo.getUniqueId());
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
        if(isConnected())
            client.send(json);
    }


    /**
     * Silent version of isConnected with no dialogs. It returns false when there is no network,
     * when it has just created the client, or when the socket is closed (after asking it to
     * connect), and true only for an open connection.
     */
    public static boolean isSocketReady(){
        if(!DeviceUtils.isNetworkConnected())return false;
        if(client == null) {
            startServer();
            return false;
        }

        if (!client.isConnected()){
            client.connect();
            return false;
        } else return true;
    }


    public static String getServerIp() {
        return Preferences.getString(Preferences.serverIp, "");
    }

    public static void sendQuery(JSONObject json){
        sendWithMessage(json, Strings.getStringById(R.string.consultando));
    }

    /**
     * Uses client directly, so startServer must have run first. When the network is up but the
     * socket is closed, it only starts a connect and the json is dropped.
     */
    public static void sendIfConnected(JSONObject json){
        if(!DeviceUtils.isNetworkConnected())return;
        if(!client.isConnected())client.connect();
        else sendRequest(json);
    }

    /**
     * The port comes from the primaryPort constant, not from preferences, so the stored IP decides
     * the result.
     */
    public static boolean hasServerConfig() {
        final String ip = getServerIp();
        final int port = getServerPort();
        return !(ip == null || ip.isEmpty() || port == 0);
    }

    public static int getServerPort() {
        return Integer.parseInt(primaryPort);
    }

    public static int getSecondaryPort() {
        return Integer.parseInt(secondaryPort);
    }

    /**
     * Reuses an existing client; restart clears its killed flag and retry count before connecting,
     * so this also revives a client stopped by killServer.
     */
    public static void startServer() {
        LogUtils.logWarn("Server.start()");
        if (client == null) {
            client = new SocketClient();
        }
        client.restart();
    }

    /**
     * kill sets the killed flag before closing, so the close schedules no reconnect and later
     * connect calls return at once until startServer runs.
     */
    public static void killServer() {
        LogUtils.logDebug("Server.kill()");
        if (client != null) {
            client.kill();
        }
    }

    /**
     * Does not mark the client killed, so when a socket is open, SocketClient.close schedules an
     * automatic reconnect after its retry delay.
     */
    public static void stopServer() {
        LogUtils.logWarn("Server.stop()");
        if (client != null) {
            client.close();
        }
    }

    public static void sendIfConnectedOrNothing() {
    }

    /**
     * Runs on SocketClient's reader thread once for each '|'-delimited piece, so every handler
     * below is called from that background thread. A piece that is not a JSON object with a string
     * "action" is caught as JSONException; the alert is dismissed and nothing else happens. For
     * example, {"action":"APP_BALANCE",...} dismisses the alert and goes to
     * HomeFragment.fillBalance, while an unknown action also dismisses the alert and is only
     * logged.
     */
    public static void dispatchMessage(String message) {
        LogUtils.logTrace("reciv:");
        LogUtils.logTrace(message);
        try {
            JSONObject data = new JSONObject(message);
            if("APP_CONNECT".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                handleConnectResponse(data);
            }else
                if("APP_REGISTER_DEVICE".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                App.handleCompanyResponse(data);
            }else
            if("APP_LOGIN".equals(data.getString("action"))){
                // The login branches, like several below, skip dismissAlert, so an open alert
                // stays up unless their handler closes it.
                LoginActivity.handleVendorResponse(data);
            }else
            if("APP_AUTOLOGIN".equals(data.getString("action"))){
                LoginActivity.handleLoginResponse(data);
            }else
            if("APP_VENDER".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                TicketActions.handleSaveResult(data);
            }else
            if("APP_VENDER_LIMITES_CHECK".equals(data.getString("action"))){
                TicketActions.handleLimitsResult(data);
            }else
            if("APP_COMBINAR".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                TicketActions.handleCombineResult(data);
            }else
            if("APP_COPIAR".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                TicketActions.handleTicketResult(data);
            }else
            if("APP_ANULAR".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                TicketActions.handleCancelResult(data);
            }else
            if("APP_ANULAR_CODIGO".equals(data.getString("action")) || "APP_ANULAR_BARCODE".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                TicketActions.handleCancelCodeResult(data);
            }else
            if("APP_PAGAR".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                TicketActions.handlePayResult(data);
            }else
            if("APP_PAGAR_CODIGO".equals(data.getString("action")) || "APP_PAGAR_BARCODE".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                TicketActions.handlePayCodeResult(data);
            }else
            if("PAGOS_DEUDAS_VENDEDOR".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                CuadreFragment.showPaymentsDialog(data);
            }else
            if("APP_SORTEOS".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                SettingsFragment.loadSorteos(data);
            }else
            if("APP_REPORTE".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                ReportFragment.showReport(data);
            }else
            if("APP_CUADRE".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                CuadreFragment.showCuadre(data);
            }else
            if("APP_BALANCE".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                HomeFragment.fillBalance(data);
            }else
            if("APP_TICKETS".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                TicketsFragment.loadTickets(data);
            }else
            if("APP_TICKETS_GANADORES".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                CuadreFragment.showWinningTickets(data);
            }else
            if("APP_TICKETJUGADAS".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                AppState.loadJugadas(data);
            }else
            if("APP_TICKET_REQUEST_VOID".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                AppState.showResult(data);
            }else
            if("APP_UPDATE_TICKET_CONTACT".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                AppState.updateContact(data);
            }else
            if("APP_CAMBIO_CLAVE".equals(data.getString("action"))){
                App.onPasswordChangeResult(data);
            }else
            if("APP_NOTIFY".equals(data.getString("action"))){
                App.handleResponse(data);
            }else
            if("PANEL_TOUCH_EMPRESA".equals(data.getString("action"))){
                // These updates change shared singletons or lottery data and leave any open dialog
                // alone.
                Company company = Company.getInstance();
                company.updateFromJson(data);
            }else
            if("PANEL_TOUCH_VENDEDOR".equals(data.getString("action"))){
                Seller.getInstance();
                Seller.updateFromJson(data);
            }else
            if("PANEL_TOUCH_LOTERIA".equals(data.getString("action"))){
                LotteryRegistry.updateLottery(data);
            }else
            if("TOUCH_TERMINAL".equals(data.getString("action"))){
                App.forwardEvent(data);
            }else
            if("APP_PIN".equals(data.getString("action"))){
                // Answers the server's APP_PIN at once with an APP_PIN request that carries only
                // the action and, through sendRequest, the serial.
                sendPin();
            }else
            if("APP_RECARGAS_REQUEST".equals(data.getString("action"))){
                Recharge.handleSaleResponse(data);
            }else
            if("APP_RECARGAS_HISTORY".equals(data.getString("action"))){
                ReportsFragment.showReport(data);
            }else
            if("APP_CONTACTOS".equals(data.getString("action"))){
                ContactsFragment.handleSyncResponse(data);
            }else
            if("CATCH_ERROR".equals(data.getString("action"))){
                DialogHelper.dismissAlert();
                DialogHelper.showOrangeToast("CATCH_ERROR");
            }else {
                DialogHelper.dismissAlert();
                LogUtils.logWarn("???");
            }
        } catch (JSONException e) {
            DialogHelper.dismissAlert();
            LogUtils.logJsonException(e);
        }
    }

    public static void sendPin() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "APP_PIN");
            sendRequest(json);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }
}
