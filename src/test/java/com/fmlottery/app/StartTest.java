/*
 * Follows the app from a fresh launch to a working session. The first test walks through the
 * splash, the command prompt that sets the server code, and terminal registration, checking the
 * results in the app's shared preferences. The login tests check the screen each kind of seller
 * lands on. The last two tests check the reconnect path: one through the stub server's request
 * log, and one by replacing the server with a raw socket whose reply is preceded by a blank line.
 */
package com.fmlottery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrinex.app.Main;
import com.solrinex.app.activity.IntroActivity;
import com.solrinex.app.activity.LoginActivity;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.avatar.ReportsFragment;
import stubserver.LotteryServer;

/** Splash, server code, terminal activation, login and the automatic login after a reconnect. */
public class StartTest extends HostCase {

    /**
     * The preferences file where the app keeps the server address and the registered company, read
     * directly to check what was saved.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("fmlottery_sesdb", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartSetsTheServerAndActivatesTheTerminal() throws Exception {
        host.launch();
        assertEquals(IntroActivity.class, host.top().getClass());
        // Waits past the splash, after which the login screen must be on top.
        host.waitMs(2500);
        assertEquals(LoginActivity.class, host.top().getClass());
        shows("Registrar terminal");
        // Dismissing the registration prompt leaves the password field free for the command
        // prompt.
        host.button("negative");

        // command prompt: "0" as the password, then command 2, the server code
        host.type("password", "0");
        host.click("btn_login");
        host.input("2");
        host.button("positive");
        host.input("21307O6433");   // a letter O for a zero
        host.button("positive");
        // A code containing a letter is refused before any connection is tried.
        shows(app.core.Strings.getStringById(R.string.settings_server_code_bad));
        host.input("2130706434");   // 127.0.0.2: no server there
        host.button("positive");
        // The unreachable address needs time to fail, so the same error is checked only after the
        // wait.
        host.waitMs(1500);
        shows(app.core.Strings.getStringById(R.string.settings_server_code_bad));
        host.input("2130706433");   // 127.0.0.1
        host.button("positive");
        host.waitMs(1500);
        // The server code is the IPv4 address as one decimal number, 127 × 16777216 + 1 =
        // 2130706433, saved in dotted form.
        assertEquals("127.0.0.1", prefs().getString("server_ip", null));
        // Once a server answers, the registration prompt comes back.
        shows("Registrar terminal");

        host.input("87654321");
        host.button("positive");
        host.waitMs(1500);
        shows("Llave de registro incorrecta");
        // A wrong key leaves the terminal unregistered, with no company id saved.
        assertEquals(null, prefs().getString("empresa_id", null));
        host.button("OK");

        // the key typed as the password activates too
        host.type("password", "12345678");
        host.click("btn_login");
        host.waitMs(1500);
        shows("Terminal registrada en Banca La Suerte");
        // The accepted key maps to company 1, and its name is stored next to its id.
        assertEquals("1", prefs().getString("empresa_id", null));
        assertEquals("Banca La Suerte", prefs().getString("empresa_nombre", null));
    }

    @Test
    public void loginChecksThePasswordAndOpensTheSaleScreen() throws Exception {
        // An empty password is refused on the device with the app's own message, so no wait is
        // needed.
        host.login("");
        shows(app.core.Strings.getStringById(R.string.str_error_login_invalid_password));
        host.type("password", "9999");
        host.click("btn_login");
        host.waitMs(1500);
        // A wrong non-empty password goes to the server, whose refusal is shown while the login
        // screen stays on top.
        shows("Clave incorrecta");
        assertEquals(LoginActivity.class, host.top().getClass());

        host.type("password", "1234");
        host.click("btn_login");
        host.waitMs(1500);
        assertEquals(Main.class, host.top().getClass());
        // Opening the drawer without choosing an item puts its header, with company and seller
        // name, on the screen.
        host.drawer("");
        String screen = shows("[empresa] Banca La Suerte");
        assertTrue(screen.contains("[nombre] Juan Pérez"));
        assertTrue(screen.contains("[add_numero]"));
    }

    @Test
    public void aRechargeSellerStartsOnTheRechargeScreen() throws Exception {
        host.login("4321");
        assertEquals(Main.class, host.top().getClass());
        // This seller starts on the reports fragment and gets no navigation view, so there is no
        // drawer.
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ReportsFragment);
        assertEquals(null, ((Main) host.top()).navigationView);
    }

    @Test
    public void afterAReconnectTheSellerIsLoggedInAgain() throws Exception {
        host.login("1234");
        // Clearing the log first means the next lookup sees only the request sent after the
        // reconnect.
        host.server.clearRequests();
        host.reconnect();
        assertEquals("1234", host.server.getLastRequest("APP_AUTOLOGIN").getString("pass"));
        // After the automatic login, the stub server ties the terminal's serial back to seller 10.
        assertEquals("10", host.server.getSellerOf(Host.SERIAL));
    }

    @Test
    public void aBlankLineFromTheServerIsSkipped() throws Exception {
        host.login("1234");
        // The stub server is stopped so its port can be taken by a plain socket that controls the
        // exact bytes sent.
        host.server.stop();
        StringBuilder received = new StringBuilder();
        try (ServerSocket port = new ServerSocket(LotteryServer.SOCKET_PORT, 5, InetAddress.getLoopbackAddress())) {
            host.waitMs(6500);   // the app reconnects
            Socket s = port.accept();
            // A blank line comes first, then the connect reply closed by a pipe and a newline; the
            // app must skip the empty line and still act on the reply.
            s.getOutputStream().write("\n{\"action\":\"APP_CONNECT\",\"success\":true}|\n".getBytes());
            host.waitMs(1000);
            // The short read timeout ends the loop once the app stops writing; the timeout
            // exception is the normal exit.
            s.setSoTimeout(500);
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[4096];
            try {
                // A read returning -1 means the app closed the connection, which also ends the
                // loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    received.append(new String(buffer, 0, n));
                }
            } catch (SocketTimeoutException e) {
                // all that was sent
            }
        }
        // The received text is passed as the failure message, so a miss shows what the app did
        // send.
        assertTrue(received.toString(), received.toString().contains("\"action\":\"APP_AUTOLOGIN\""));
    }
}
