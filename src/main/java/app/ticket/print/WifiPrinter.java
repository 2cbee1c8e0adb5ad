/*
 * Collects every byte a print sends in an in-memory buffer and ships the whole ticket over a new
 * TCP socket when feedAndCut adds the cut, so each ticket uses one connection. The buffer is
 * guarded by this object's lock, and the send runs on its own thread so the printing thread never
 * waits on the network.
 */
package app.ticket.print;

import android.content.Context;
import android.net.ConnectivityManager;

import app.core.Preferences;
import app.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The POS model's printer on the network: each ticket is gathered and sent whole, as raw ESC/POS
 * on port 9100 of the address saved as the printer.
 */
public class WifiPrinter extends EscPosPrinter {
    public static final int PORT = 9100;
    public Context context;
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public WifiPrinter(Context context) {
        this.context = context;
    }

    @Override
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that some network is active and a printer address is saved. Whether the
        // printer actually answers shows up only when a send fails.
        return cm.getActiveNetworkInfo() != null && Preferences.getString(Preferences.printer) != null;
    }

    @Override
    public void writeLine(String text) {
        try {
            // Adds a newline to each line and encodes it as CP850. An unsupported charset raises
            // UnsupportedEncodingException, which is an IOException, hence the catch.
            writeBytes((text + "\n").getBytes(CHARSET));
        } catch (IOException e) {
            LogUtils.logException(e);
        }
    }

    @Override
    public synchronized void writeBytes(byte[] bytes) {
        buffer.write(bytes, 0, bytes.length);
    }

    /**
     * The ticket ends with the cut: it is sent then.
     */
    @Override
    public void feedAndCut() {
        super.feedAndCut();
        final byte[] ticket;
        // Copying and resetting under one lock keeps a concurrent write out of the copy being sent
        // and stops it from being wiped before it is sent. The next ticket starts on an empty
        // buffer.
        synchronized (this) {
            ticket = buffer.toByteArray();
            buffer.reset();
        }
        // The address is read at the cut, so the whole ticket goes to whichever printer is saved
        // at that moment.
        final String host = Preferences.getString(Preferences.printer);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket(host, PORT)) {
                    OutputStream out = socket.getOutputStream();
                    out.write(ticket);
                    out.flush();
                } catch (IOException e) {
                    // On failure the ticket is only logged. The buffer has already been reset, so
                    // the ticket is not retried.
                    LogUtils.logException(e);
                }
            }
        }).start();
    }

    @Override
    public synchronized void close() {
        // Drops any bytes that no cut has sent yet.
        buffer.reset();
    }

    @Override
    public void stop() {
        close();
    }
}
