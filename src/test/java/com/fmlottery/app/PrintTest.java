/*
 * Drives the printer setting. Choosing a paired device from the configuration screen saves its
 * address and goes back to the main screen; after that, the same drawer entry prints a test page.
 * Backing out without a choice prints nothing.
 */
package com.fmlottery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solrinex.app.Main;
import com.solrinex.app.helper.printer.BluetoothActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth printer: its choice from the paired devices, and the test page. */
public class PrintTest extends HostCase {

    @Test
    public void theChosenPrinterIsSavedAndPrintsTheTestPage() throws Exception {
        host.login("1234");
        host.config("config_menu_printer");
        assertEquals(BluetoothActivity.class, host.top().getClass());
        host.click("Impresora POS-58/" + Host.PRINTER_MAC);
        // Gives the save and the return time to finish before the activity and the preferences are
        // read.
        host.waitMs(1000);
        assertEquals(Main.class, host.top().getClass());
        assertEquals(Host.PRINTER_MAC, RuntimeEnvironment.getApplication()
                .getSharedPreferences("fmlottery_sesdb", Context.MODE_PRIVATE).getString("printer", null));

        // Now that a printer is saved, the same entry prints the test page instead of opening the
        // device list.
        host.drawer("config_menu_printer");
        String printed = host.printed();
        assertTrue(printed, printed.startsWith("<1b>@"));                      // printer reset
        assertTrue(printed, printed.contains("<1d>!<11>Agencia Demo\n"));      // double size
        assertTrue(printed, printed.contains("QN 91        NA            $550\n"));
        assertTrue(printed, printed.contains("1P0156625211906040860<1d>(k<03>"));  // QR code
        assertTrue(printed, printed.endsWith("<1d>VB"));                       // cut
    }

    @Test
    public void withNoPrinterTheTestPageOffersThePairedDevicesAndPrintsNothing() throws Exception {
        host.login("1234");
        host.config("config_menu_printer");
        assertEquals(BluetoothActivity.class, host.top().getClass());
        host.back();
        assertEquals(Main.class, host.top().getClass());
        // An empty capture means no bytes reached the printer.
        assertEquals("", host.printed());
    }
}
