/*
 * Keeps one TCP connection to the server. connect builds an APP_CONNECT handshake, and a new
 * thread opens the socket, sends the handshake, then keeps reading, splitting on '|' and passing
 * each message to ServerManager.dispatchMessage. send writes through the same output stream on its
 * own thread. The connected, reconnecting and killed flags are shared by the caller, the reader
 * thread and handler callbacks. Any failure or close schedules a delayed reconnect unless the
 * client was killed.
 */
package app.server.net;

import android.os.Handler;

import app.core.App;
import app.core.DialogHelper;
import app.core.Strings;
import app.model.DeviceInfo;
import app.util.DeviceUtils;
import app.util.LogUtils;

import com.fmlottery.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {

    private boolean killed = false;
    private Socket socket = null;
    /**
     * Built without a Looper argument, so it posts to the thread that constructed the client,
     * which must have a Looper; scheduled retries run connect on that thread.
     */
    private Handler connectHandler = new Handler();
    private Handler mainHandler = new Handler();
    private boolean connected = false;
    private boolean reconnecting = false;
    private int reconnectAttempts = 0;
    /**
     * At 5000 ms apart, 100 failed attempts take about 500 seconds; attempt 101 calls App.killApp.
     * The counter returns to zero after a successful connect or a restart.
     */
    private int maxReconnectAttempts = 100;
    private int reconnectDelay = 5000;
    private OutputStream outputStream;
    private BufferedReader reader;

    public SocketClient() {
    }

    /**
     * Writes the JSON text plus one '|' delimiter, encoded with the platform default charset, on a
     * short-lived thread so the caller never blocks. It needs the outputStream set by
     * connectAndListen; write errors are only logged and that message is lost.
     */
    public void send(final JSONObject data) {
        LogUtils.logTrace(data.toString());
        new Thread(new Runnable() {
            public void run() {
                try {
                    outputStream.write((data.toString() + '|').getBytes());
                    outputStream.flush();
                } catch (IOException ex) {
                    LogUtils.logException(ex);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
    }

    /**
     * Ignored while the client is killed, already connected or waiting for a scheduled retry. With
     * no network, it counts a failed attempt and schedules a retry instead. The handshake is sent
     * only after the reader thread opens the socket.
     */
    public void connect() {
        LogUtils.logWarn("SocClient.connect()");
        if (killed) {
            LogUtils.logInfo("SocClient.connect() isKilled");
            return;
        }
        if (isConnected()) {
            LogUtils.logInfo("SocClient.connect() isConnected");
            return;
        }
        if (isReconnecting()) {
            LogUtils.logInfo("SocClient.connect() isReconnecting");
            return;
        }


        if(!DeviceUtils.isNetworkConnected()){
            DialogHelper.showOrangeToast(Strings.getStringById(R.string.str_error_no_internet));
            reconnect();
            return;
        }

        JSONObject json = new JSONObject();

        try {
            json.put("action",                      "APP_CONNECT");
            json.put("serial",                      DeviceInfo.getUniqueId());
            json.put("tel_version",                 DeviceInfo.getAndroidVersion());
            json.put("marca",                       DeviceInfo.getManufacturer());
            json.put("modelo",                      DeviceInfo.getModel());
            json.put("app_version",                 App.getAppVersion());
            this.connectAndListen(json);
        } catch (JSONException e) {
            LogUtils.logJsonException(e);
        }
    }

    /**
     * Any failure opening the socket or its streams is logged, closes the open alert and schedules
     * a reconnect.
     */
    private void connectAndListen(final JSONObject json) {
        if (killed)
            return;
        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    try {
                        socket = new Socket(ServerManager.getServerIp(), ServerManager.getServerPort());
                    } catch (UnknownHostException e) {
                        throw new Exception("Soc.SERVER_NO_CONECTADO: " + e.getMessage());
                    } catch (IOException e) {
                        throw new Exception("Soc.SERVER_NO_CONECTADO2: " + e.getMessage());
                    }
                    try {
                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    } catch (IOException e) {
                        throw new Exception("Soc.SERVER_NO_CONECTADO3: " + e.getMessage());
                    }
                    try {
                        outputStream = socket.getOutputStream();
                    } catch (IOException e) {
                        throw new Exception("Soc.SERVER_NO_CONECTADO4: " + e.getMessage());
                    }
                } catch(Exception e) {
                    LogUtils.logException(e);
                    DialogHelper.dismissAlert();
                    reconnect();
                    return;
                }
                // Must be set before sendRequest, because ServerManager.isConnected checks it and
                // would otherwise drop the handshake.
                connected = true;
                reconnectAttempts = 0;
                ServerManager.sendRequest(json);
                StringBuilder fullMessage = new StringBuilder();
                String line;
                try {
                    // messages are separated by '|'; a read is processed once it ends with one
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line terminators, so a message spread over several lines
                        // is joined without newlines. Split drops trailing empty strings: "a||b|"
                        // gives "a", "" and "b", and only "a" and "b" are dispatched.
                        fullMessage.append(line);
                        if(isPacketComplete(fullMessage)) {
                            final String[] messages = fullMessage.toString().split("\\|");
                            for (int i = 0; i < messages.length; i++) {
                                final String message = messages[i];
                                if(!message.isEmpty()) {
                                    ServerManager.dispatchMessage(message);
                                }
                            }
                            fullMessage.setLength(0);
                        }
                    }
                } catch (IOException ignored) {}
                // Reached when the server ends the stream or a read fails; close then schedules a
                // reconnect.
                close();
            }
        });
        thread.start();
    }

    /**
     * Each buffered read not ending in '|' sends the server a PACKET_INCOMPLETE request, one per
     * partial line.
     */
    private boolean isPacketComplete(StringBuilder fullMessage) {
        if(fullMessage.toString().endsWith("|")) {
            return true;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("action", "PACKET_INCOMPLETE");
            ServerManager.sendRequest(json);
        } catch(JSONException ignored) {}
        return false;
    }

    public void kill() {
        killed = true;
        close();
    }

    public void restart() {
        killed = false;
        connected = false;
        reconnecting = false;
        reconnectAttempts = 0;
        connect();
    }

    /**
     * connected turns false even without a socket. With a socket, all three are closed and
     * resetConnectionState schedules a reconnect; an IOException from any close skips the
     * remaining steps, including that reconnect.
     */
    public void close() {
        LogUtils.logTrace("SocClient.close()");
        connected = false;
        if (socket == null)
            return;
        try {
            socket.close();
            socket = null;
            reader.close();
            outputStream.close();
            resetConnectionState();
        } catch(IOException ignored) {}
    }

    public boolean isConnected() {
        return connected;
    }

    private boolean isReconnecting() {
        return reconnecting;
    }

    public boolean isKilled() {
        return killed;
    }

    /**
     * The reconnecting flag makes repeated calls do nothing until the delayed task runs. The task
     * clears the flag before connect, because connect returns early while it is set.
     */
    private void reconnect() {
        LogUtils.logTrace("SocClient.reconnect()");
        if (isKilled()) {
            LogUtils.logInfo("SocClient.reconnect() isKilled");
            return;
        }
        if (isReconnecting()) {
            LogUtils.logInfo("SocClient.reconnect() isReconnecting");
            return;
        }
        reconnecting = true;
        ++reconnectAttempts;
        if (reconnectAttempts > maxReconnectAttempts) {
            LogUtils.logInfo("SocClient.reconnect() exitApp");
            App.killApp();
            return;
        }
        connectHandler.postDelayed(new Runnable() {
            public void run() {
                reconnecting = false;
                connect();
            }
        }, reconnectDelay);
    }

    private void resetConnectionState() {
        connected = false;
        DialogHelper.dismissAlert();
        reconnect();
    }
}
