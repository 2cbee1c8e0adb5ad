/*
 * Prints through an SPP link of BluetoothService to the printer whose MAC is saved under
 * Preferences.printer. The constructor and every isConnected call start a link when none is up or
 * starting. Text and command bytes go straight to the service with no buffering, and close and
 * stop both stop the service.
 */
package app.ticket.print;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.core.App;
import app.core.Preferences;

import com.solrinex.app.helper.printer.BluetoothActivity;

/**
 * The printer whose MAC App.registerPrinter saved, over an SPP link of BluetoothService.
 */
public class BluetoothPrinter extends EscPosPrinter {
    public static final int REQUEST_CHOOSE_PRINTER = 1;
    public BluetoothService service;

    public BluetoothPrinter() {
        service = new BluetoothService(App.getContext(), new Handler(Looper.getMainLooper()));
        // Called for its side effect: the link starts as soon as the printer object exists, so it
        // may already be up by the first print.
        isConnected();
    }

    /**
     * Starts linking to the saved printer when no link is up or on its way.
     */
    @Override
    public boolean isConnected() {
        // The state is read before connect is called, so the call that starts a link still returns
        // false. True comes only from a later call, once the service reports connected.
        int state = service.getState();
        String mac = Preferences.getString(Preferences.printer);
        if (state != BluetoothService.STATE_CONNECTED && state != BluetoothService.STATE_CONNECTING
                && mac != null && service.isAdapterAvailable() && service.isBluetoothEnabled()) {
            service.connect(service.getRemoteDevice(mac));
        }
        return state == BluetoothService.STATE_CONNECTED;
    }

    /**
     * With no printer linked, the paired devices are offered instead (Main.onActivityResult(1)).
     */
    @Override
    public void printTest() {
        if (isConnected()) {
            super.printTest();
        } else {
            // REQUEST_CHOOSE_PRINTER (1) lets the activity's result handler recognise this pick.
            App.getActivity().startActivityForResult(new Intent(App.getActivity(), BluetoothActivity.class), REQUEST_CHOOSE_PRINTER);
        }
    }

    @Override
    public void writeLine(String text) {
        service.write(text, CHARSET);
    }

    @Override
    public void writeBytes(byte[] bytes) {
        service.writeBytes(bytes);
    }

    @Override
    public void close() {
        service.stop();
    }

    @Override
    public void stop() {
        service.stop();
    }
}
