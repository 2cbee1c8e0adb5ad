/*
 * Checks on a background thread whether a TCP connection to the candidate IP on the primary port
 * opens within five seconds, then acts on the UI thread. A reachable server is saved and the
 * shared client started; an unreachable one sends the user back to the server settings. The
 * progress message shown in onPreExecute is dismissed first in onPostExecute, whatever the
 * outcome.
 */
package app.server.net;

import android.os.AsyncTask;

import app.core.DialogHelper;
import app.core.Dialogs;
import app.core.Preferences;
import app.core.Strings;
import app.util.LogUtils;

import com.fmlottery.app.R;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ServerPingTask extends AsyncTask<Void, Void, Void> {

    public String serverIp;
    public boolean reachable;

    public ServerPingTask(String serverIp){
        this.serverIp = serverIp;
    }

    @Override public void onPreExecute() {
        DialogHelper.showMessage(Strings.getStringById(R.string.configurando));

    }

    /**
     * reachable turns true only after both connect and close succeed. Any exception, including a
     * timeout or a refused connection, is logged and leaves it false.
     */
    @Override public Void doInBackground(Void... params) {
        try {
            Socket socket   = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(serverIp, ServerManager.getServerPort()); // IP and Port
            socket.connect(socketAddress, 5 * 1000);
            socket.close();
            reachable = true;
        } catch (ConnectException connectException) {
            LogUtils.logException(connectException);
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        return null;
    }

    @Override public void onPostExecute(Void result) {
        DialogHelper.dismissAlert();
        if(reachable){
            Preferences.putString("server_ip", serverIp);
            ServerManager.startServer();
            // With no company stored, the method returns before the success alert, so only the
            // add-terminal dialog appears.
            if(Preferences.getString("empresa_id") == null){
                //si no hay empresa mostramos el menu activar dispositivo
                Dialogs.showAddTerminal();
                return;
            }else{
                DialogHelper.showAlertMessage(Strings.getStringById(R.string.settings_server_code_ok));
            }
        } else{
            DialogHelper.showOrangeToast(Strings.getStringById(R.string.settings_server_code_bad));
            Dialogs.showServerSettings();
        }
        super.onPostExecute(result);
    }
}
