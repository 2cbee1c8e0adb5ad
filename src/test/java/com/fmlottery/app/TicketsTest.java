/*
 * Covers what can be done to a sold ticket: cancel, pay, copy, list, inspect and share. Each test
 * logs in, plays and sells through host, keeping the JSON that host.sell returns for the ticket
 * number, security code and barcode. Actions go in either by typed number through byNumber or by
 * scanning the barcode from a drawer item. Their effect is checked on the stub server's ticket
 * list, in the print output, or in the sale screen's rows. The server lists tickets in sale order,
 * so index 0 is the test's first sale.
 */
package com.fmlottery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.json.JSONObject;
import org.junit.Test;

import com.solrinex.app.activity.HolderActivity;

import app.core.DatabaseHelper;
import app.lottery.combinations.BetRegistry;

/** Cancel, pay and copy a ticket (by number or scan), the day's tickets and a ticket's detail. */
public class TicketsTest extends HostCase {

    @Test
    public void aTicketIsCancelledWithItsNumberAndCodeOrItsCode() throws Exception {
        host.login("1234");
        host.play("40", "10", "Nacional");
        // The returned object carries ticket, codigo and barcode, used below to find this ticket
        // again.
        JSONObject first = host.sell("Ana");
        host.play("41", "10", "Nacional");
        JSONObject second = host.sell("Ana");

        // An unknown number is refused before any code is asked for.
        host.byNumber("menu_anular", "99999999");
        shows("no existe");
        host.button("OK");

        // Picks a code that surely differs from the real one: "1111" when the real code is "0000",
        // otherwise "0000".
        host.byNumber("menu_anular", first.getString("ticket"), "0000".equals(first.getString("codigo")) ? "1111" : "0000");
        shows("Error");
        host.button("OK");
        // The failed attempt must leave the first ticket pending.
        assertEquals("Pendiente", host.server.getTickets().get(0).getString("estatus"));

        host.byNumber("menu_anular", first.getString("ticket"), first.getString("codigo"));
        assertEquals("Anulado", host.server.getTickets().get(0).getString("estatus"));

        // by its code read with the scanner; a cancelled scan voids nothing
        host.drawer("menu_anular");
        host.item("Escanear código QR");
        // A cancelled scan only shows its message and voids nothing.
        host.scan("cancel");
        shows("Lectura cancelada");
        host.drawer("menu_anular");
        host.item("Escanear código QR");
        host.scan(second.getString("barcode"));
        host.waitMs(800);
        // The scanned barcode voids the second ticket, at index 1.
        assertEquals("Anulado", host.server.getTickets().get(1).getString("estatus"));
    }

    @Test
    public void aWinnerIsPaidOnceAndItsTicketPrinted() throws Exception {
        host.login("1234");
        // A printer is chosen first so the payment's print can be read back.
        host.choosePrinter();
        host.play("12", "10", "Nacional");                    // Nacional's first prize today
        JSONObject winner = host.sell("Ana");
        host.play("99", "10", "Nacional");
        JSONObject loser = host.sell("Ana");
        host.printed();

        host.byNumber("menu_pagar", loser.getString("ticket"));
        // A losing ticket is refused on its number alone.
        shows("no es ganador");
        host.button("OK");

        host.byNumber("menu_pagar", winner.getString("ticket"), winner.getString("codigo"));
        // A quiniela on the first prize pays 60 times the amount, so 10 gives 600.00.
        shows("[premio] 600.00");
        host.button("positive");
        assertTrue(host.printed().contains("600.00"));
        // After confirming, the prize is printed and the server marks the ticket paid.
        assertEquals("Pagado", host.server.getTickets().get(0).getString("estatus"));

        host.drawer("menu_pagar");
        host.item("Escanear código QR");
        host.scan(winner.getString("barcode"));
        host.waitMs(800);
        // Scanning the same winner again is refused as already paid.
        shows("ya fue pagado");
    }

    @Test
    public void aPrizeAboveWhatTheTerminalPaysGetsAVoucher() throws Exception {
        host.login("1234");
        host.choosePrinter();
        host.play("12", "100", "Nacional");                   // 6000.00, above the server's pago_maximo
        JSONObject winner = host.sell("Ana");
        host.drawer("menu_pagar");
        host.item("Escanear código QR");
        host.scan(winner.getString("barcode"));
        host.waitMs(800);
        shows("[premio] 6000.00");
        host.button("positive");
        String printed = host.printed();
        // Above the terminal's limit, the printout carries the amount with a dollar sign and a
        // line for the client's signature.
        assertTrue(printed, printed.contains("$6000.00") && printed.contains("Firma del cliente"));
    }

    @Test
    public void aTicketIsCopiedIntoANewSaleFromTheTerminalOrTheServer() throws Exception {
        host.login("1234");
        host.play("12", "10", "Nacional");
        host.play("12", "10", "Loteka");
        host.play("3456", "5", "Nacional");
        // Two two-digit plays and one four-digit play give two quinielas and one palé.
        JSONObject sold = host.sell("Ana");

        host.drawer("menu_copiar");
        host.item("Por número de ticket");
        host.input(sold.getString("ticket"));
        host.button("positive");
        host.item("Copiar");
        host.waitMs(800);
        // Copied from the terminal's own record, the rows keep the original lotteries and amounts.
        assertEquals("QN 12 NA 10;QN 12 LK 10;PL 3456 NA 5;", host.rows());

        // not on this terminal: the server's copy, by its scanned code
        BetRegistry.initBets();
        // Deleting the local tickets table forces the copy to ask the server.
        DatabaseHelper.getInstance().getWritableDatabase().delete("tickets", null, null);
        host.drawer("menu_copiar");
        host.item("Escanear código QR");
        host.scan(sold.getString("barcode"));
        host.item("Copiar");
        host.waitMs(800);
        assertEquals("APP_COPIAR", host.server.getLastRequest("APP_COPIAR").getString("action"));
        assertEquals("QN 12 NA 10;QN 12 LK 10;PL 3456 NA 5;", host.rows());

        // onto Leidsa alone the two quinielas collide: their amounts are summed
        host.drawer("menu_copiar");
        host.item("Por número de ticket");
        host.input(sold.getString("ticket"));
        host.button("positive");
        host.item("Copiar y cambiar lotería");
        host.item("Leidsa");
        host.button("positive");
        host.waitMs(800);
        shows("Jugadas duplicadas");
        host.item("Sumar montos");
        host.waitMs(800);
        // The merged quiniela amount is 10 + 10 = 20; the pattern allows trailing decimal zeros
        // because the sum may be formatted with them.
        assertTrue(host.rows(), host.rows().matches("QN 12 LE 20(\\.0+)?;PL 3456 LE 5(\\.0+)?;"));
    }

    @Test
    public void theDaysTicketsAreListedFilteredAndShownInDetail() throws Exception {
        host.login("1234");
        host.play("12", "10", "Nacional");
        JSONObject sold = host.sell("Ana");
        host.play("77", "5", "Loteka");
        host.sell("Luis");

        host.drawer("menu_tickets");
        host.waitMs(800);
        String screen = shows(sold.getString("ticket"));
        // The list shows the first ticket with its amount.
        assertTrue(screen, screen.contains("$10"));
        host.menu("icon_tickets_filter");
        host.item("Luis");
        screen = host.show();
        // Filtering by Luis leaves only his $5 ticket.
        assertTrue(screen, screen.contains("$5") && !screen.contains(sold.getString("ticket")));
        host.menu("icon_tickets_filter");
        host.item("0");
        host.pick("ticket_type", "Premiados");
        host.waitMs(300);
        screen = host.show();
        // The winners filter keeps the ticket on 12 in Nacional and drops the losing $5 one.
        assertTrue(screen, screen.contains(sold.getString("ticket")) && !screen.contains("$5"));

        host.click(sold.getString("ticket"));
        host.waitMs(800);
        // Clicking the ticket number opens its detail in a holder activity.
        assertEquals(HolderActivity.class, host.top().getClass());
        shows("[numero] 12");

        host.menu("icon_void");
        host.button("positive");
        host.waitMs(800);
        // Voiding from the detail sends a void request naming the ticket's barcode.
        assertTrue(host.server.getVoidRequests().toString().contains(sold.getString("barcode")));

        host.menu("icon_contact");
        host.pick("contact_list", "Luis");
        host.button("positive");
        host.waitMs(800);
        shows("Contacto actualizado");
        // The ticket's contact is now the id of seller 10's second contact on the server.
        assertEquals(host.server.getContacts("10").get(1).getString("id"), host.server.getTickets().get(0).getString("contacto"));

        host.menu("icon_whatsapp");
        host.waitMs(500);
        // Sharing writes a PDF named after the barcode into the app's external directory; its
        // first page must carry the total.
        String pdf = new PdfTextExtractor(new PdfReader(new java.io.File(app.core.App.getExternalDir(), sold.getString("barcode") + ".pdf").getPath())).getTextFromPage(1);
        assertTrue(pdf, pdf.contains("TOTAL 10.00"));
        // The share itself goes out as a chooser intent.
        assertTrue(host.show().contains("android.intent.action.CHOOSER"));

        host.menu("icon_copy");
        host.item("Copiar");
        host.waitMs(1500);
        // Copying from the detail fills the sale with the single original row.
        assertEquals("QN 12 NA 10;", host.rows());
    }
}
