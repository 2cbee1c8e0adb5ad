/*
 * Drives the sale screen through host against the stub server. It covers entering plays, refused
 * plays, combining plays into palés and tripletas, the combine wizard, and selling a ticket by
 * printer, as a shared PDF or with no ticket. Plays are read back through host.rows(), one entry
 * per play: type, number, lottery abbreviations and amount, each ended by a semicolon. Sales are
 * checked on both sides, against the tickets the server kept and against what the terminal
 * printed, stored or showed. The last tests call TicketActions and CombinationGenerator directly,
 * after setting the static fields those calls use.
 */
package com.fmlottery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

import app.avatar.MainScreen;
import app.core.App;
import app.core.DatabaseHelper;
import app.lottery.client.model.entity.Bet;
import app.lottery.combinations.CombinationGenerator;
import app.lottery.combinations.TicketActions;

/** Entering plays on the sale screen, combining them, and selling the ticket. */
public class SaleTest extends HostCase {

    @Test
    public void playsTakeTheirTypeFromTheLotteryAndEqualPlaysAddUp() throws Exception {
        host.login("1234");
        // This play names its lottery, and the next play, which names none, keeps it. Equal plays
        // add up, so 10 + 5 shows as 15.0.
        host.play("12", "10", "Nacional");
        host.waitMs(500);
        assertEquals("QN 12 NA 10;", host.rows());
        // The limit check goes to the server with each play's number.
        assertEquals("12", host.server.getLastRequest("APP_VENDER_LIMITES_CHECK").getJSONArray("jugadas").getJSONObject(0).getString("numero"));
        host.play("12", "5");
        host.play("3456", "5", "Nacional", "Loteka");
        // A four-digit number on two lotteries needs the Super Palé type, chosen from the list the
        // terminal offers.
        host.item("Super Palé");
        host.play("123", "5", "New York Tarde");
        host.item("Cash 3 Straight");
        host.play("56", "5", "Borlette Haití");
        // The total is 15 + 5 + 5 + 5 = 30.
        assertEquals("QN 12 NA 15.0;SP 3456 NA LK 5;CS 123 NY 5;BO 56 BH 5;", host.rows());
        shows("[add_total] $30.00");

        // the amount can be locked for the next plays
        host.hold("add_valor");
        // Holding the amount field and confirming locks the amount, so 78, entered with only its
        // number, gets the 8 of the play before it.
        host.button("positive");
        host.play("77", "8", "Nacional");
        host.type("add_numero", "78");
        host.key(13);
        assertTrue(host.rows(), host.rows().endsWith("QN 77 NA 8;QN 78 NA 8;"));
    }

    @Test
    public void refusedPlaysShowWhy() throws Exception {
        host.login("1234");
        host.play("123", "10", "Nacional");                     // 3 digits on a Dominican draw
        shows("Número no válido");
        host.button("OK");
        // An unknown abbreviation typed into the lottery field is refused before the amount is
        // looked at.
        host.type("add_loteria", "XX");
        host.play("12", "10");
        shows("Lotería no válida");
        host.button("OK");
        host.type("add_loteria", "QP");                         // a closed lottery
        host.play("12", "10");
        shows("Quiniela Pale");
        host.play("123456", "10", "Borlette Haití");             // Loto 6 is not enabled
        shows("Jugada no válida");
        host.button("OK");
        // An empty amount is refused, and after all these refusals no play has been added.
        host.play("12", "", "Nacional");
        shows("Valor no válido");
        host.button("OK");
        assertEquals("", host.rows());
        host.play("13", "600", "Nacional");                     // over the limit of 13 on Nacional
        // The limit comes from the server's check, so the message needs the wait.
        host.waitMs(800);
        shows("Límite excedido: número 13");
    }

    @Test
    public void threePlaysOnOneLotteryCombineIntoPalesAndATripleta() throws Exception {
        host.login("1234");
        host.play("12", "10", "Nacional");
        host.play("34", "10");
        host.play("56", "10");
        host.menu("icon_combine");
        // This dialog refuses a ten-digit amount with the invalid-amount text. The next try gives
        // 5 for the palés and then 2 for the tripleta.
        host.input("3000000000");
        host.button("positive");
        shows(app.core.Strings.getStringById(R.string.str_error_valor));
        host.menu("icon_combine");
        host.input("5");
        host.button("positive");
        host.input("2");
        host.button("positive");
        // Three numbers give three palés from the pairs 12-34, 12-56 and 34-56, plus one tripleta
        // of all three, after the three original plays.
        assertEquals("QN 12 NA 10;QN 34 NA 10;QN 56 NA 10;PL 1234 NA 5;PL 1256 NA 5;PL 3456 NA 5;TR 123456 NA 2;", host.rows());
    }

    @Test
    public void theCombineWizardBuildsThePlaysOnTheSaleScreen() throws Exception {
        host.login("1234");
        // The wizard is started away from the sale screen, from the balance.
        host.drawer("menu_balance");
        host.waitMs(500);
        host.drawer("menu_combinar");
        host.input("123456");
        host.button("positive");
        host.item("Quiniela");
        host.item("Palé");
        host.button("positive");
        host.input("10");
        host.button("positive");
        host.input("5");
        host.button("positive");
        host.item("Loteka");
        host.button("positive");
        host.waitMs(1500);
        // Finishing the wizard switches the session to the sale screen, which then holds the plays
        // on the chosen lottery.
        assertEquals("vender", App.getSessionId());
        assertEquals("QN 12 LK 10;QN 34 LK 10;QN 56 LK 10;PL 1234 LK 5;PL 1256 LK 5;PL 3456 LK 5;", host.rows());
        // The total is three quinielas at 10 plus three palés at 5, which makes 45.
        shows("[add_total] $45.00");
    }

    @Test
    public void aTicketIsPrintedSharedOrStoredAndKeptOnTheTerminal() throws Exception {
        host.login("1234");
        host.choosePrinter();

        host.play("12", "10", "Nacional");
        host.menu("icon_print");
        host.waitMs(1000);
        // The server keeps sold tickets in order, so index 0 is this first sale.
        JSONObject sold = host.server.getTickets().get(0);
        assertEquals("printer", sold.getString("tipo"));
        assertTrue(host.printed().contains("Ticket: " + sold.getString("ticket") + " - Cod: " + sold.getString("codigo")));
        // A printed sale clears the play rows and keeps the ticket in the local database under its
        // number.
        assertEquals("", host.rows());
        assertNotNull(DatabaseHelper.getInstance().getTicketData(sold.getString("ticket")));

        // shared as a PDF, with a contact made on the spot
        host.play("34", "10");
        // A new contact is typed, saved with the negative button, then picked from the list.
        host.menu("icon_whatsapp");
        host.type("contact_name", "Pedro");
        host.button("negative");
        host.pick("contact_list", "Pedro");
        host.button("positive");
        host.waitMs(3000);   // the PDF is built on the socket's thread
        sold = host.server.getTickets().get(1);
        assertEquals("whatsapp", sold.getString("tipo"));
        // The PDF is named after the ticket's barcode and sits in the app's external directory.
        assertTrue(new File(App.getExternalDir(), sold.getString("barcode") + ".pdf").length() > 0);
        assertTrue(host.show().contains("android.intent.action.CHOOSER"));

        // no ticket: a contact is required
        host.play("56", "10");
        // Selling with no ticket requires a contact, so confirming before one is chosen is
        // refused.
        host.menu("icon_none");
        host.button("positive");
        shows("Contacto no válido");
        host.pick("contact_list", "Pedro");
        host.button("positive");
        host.waitMs(1500);
        assertEquals("none", host.server.getTickets().get(2).getString("tipo"));
        // The contact picked is the one saved for the shared sale, as the server recorded.
        assertEquals(sold.getString("contacto"), host.server.getTickets().get(2).getString("contacto"));
    }

    @Test
    public void an80mmTerminalPrintsTheWideTicket() throws Exception {
        host.login("1234");
        // The paper width is changed through a preference before the printer is chosen.
        host.step("pref paper_width 80mm");
        host.choosePrinter();
        host.play("12", "10", "Nacional");
        host.menu("icon_print");
        host.waitMs(1000);
        String printed = host.printed();
        // The 80mm layout uses rules of 48 dashes and a total line split into columns of 20, 16
        // and 10.
        assertTrue(printed, printed.contains("\n" + "-".repeat(48) + "\n"));
        assertTrue(printed, printed.contains(String.format("%-20s %-16s %10s", "Total:", "001", "$10.00")));
    }

    @Test
    public void withLocationRefusedATicketIsSoldWithoutAPosition() throws Exception {
        // Location permission is denied before login, so the sale request carries no lat field.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        host.login("1234");
        host.play("12", "10", "Nacional");
        JSONObject sold = host.sell("Ana");
        assertEquals("none", sold.getString("tipo"));
        assertFalse(host.server.getLastRequest("APP_VENDER").has("lat"));
    }

    @Test
    public void aTicketSoldTwiceOffersToVoidTheFirst() throws Exception {
        host.login("1234");
        host.play("12", "10", "Nacional");
        // The ticket's id is read before the sale so it can be put back afterwards, making the
        // next sale look like a resend of the same ticket.
        String uuid = MainScreen.ticketUuid;
        host.menu("icon_none");
        host.type("contact_name", "Ana");
        host.button("negative");
        host.pick("contact_list", "Ana");
        host.button("positive");
        host.waitMs(1500);
        // the answer was lost: the same ticket goes again
        host.play("12", "10");
        MainScreen.ticketUuid = uuid;
        host.menu("icon_none");
        host.pick("contact_list", "Ana");
        host.button("positive");
        host.waitMs(1500);
        // The server answers that the ticket is a duplicate. Voiding marks the first sold ticket
        // Anulado, while the new plays stay on screen.
        shows("Ticket duplicado");
        host.button("Anular");
        host.waitMs(1500);
        assertEquals("Anulado", host.server.getTickets().get(0).getString("estatus"));
        assertFalse(host.rows().isEmpty());
    }

    @Test
    public void aCombinedPlayWithRepeatedDigitsIsSavedOnceAtItsAmount() throws Exception {
        host.login("1234");
        // Combinations are saved directly, and host.idle lets the screen catch up. 11 is saved
        // once at 10, and 1123 gives exactly two palés, 1123 and 1132, each at 5.
        CombinationGenerator.saveCombinedBet(new Bet("11", "1", "10", "QN"));
        CombinationGenerator.saveCombinedBet(new Bet("1123", "1", "5", "PL"));
        host.idle();
        assertEquals("QN 11 NA 10;PL 1123 NA 5;PL 1132 NA 5;", host.rows());
    }

    @Test
    public void theCombineWizardPairsLotteriesWhoseIdsDifferInLength() throws Exception {
        host.login("1234");
        // A pushed lottery panel message adds a lottery with id "10". The wizard then pairs it
        // with another lottery into one Super Palé row carrying both abbreviations.
        host.server.push(new JSONObject().put("action", "PANEL_TOUCH_LOTERIA").put("id", "10").put("formato", "dominicana")
                .put("abreviado", "LP").put("nombre", "La Primera").put("apertura", "00:00").put("cierre", "23:59").put("estatus", 1));
        host.waitMs(500);
        host.drawer("menu_combinar");
        host.input("1234");
        host.button("positive");
        host.item("Super Palé");
        host.button("positive");
        host.input("5");
        host.button("positive");
        host.item("Nacional");
        host.item("La Primera");
        host.button("positive");
        host.waitMs(1500);
        assertEquals("SP 1234 NA LP 5;", host.rows());
    }

    @Test
    public void theCombineWizardTakesAnAmountOfTenDigits() throws Exception {
        host.login("1234");
        host.drawer("menu_combinar");
        host.input("12");
        host.button("positive");
        host.item("Quiniela");
        host.button("positive");
        // The wizard keeps a ten-digit amount as written, while the combine dialog refused the
        // same value.
        host.input("3000000000");
        host.button("positive");
        host.item("Nacional");
        host.button("positive");
        host.waitMs(1500);
        assertEquals("QN 12 NA 3000000000;", host.rows());
    }

    /** A sale's answer from the server without its total ("tmonto"). */
    private static final String NO_TOTAL = "{\"success\":true,\"data\":{\"fecha\":\"01/06/2025 10:00\",\"ticket\":\"1001\","
            + "\"codigo\":\"4321\",\"barcode\":\"SINTOTAL1\",\"tjugadas\":1,\"jugadas\":[]}}";

    /**
     * NO_TOTAL is a successful sale answer without tmonto. handleSaveResult is called with it
     * directly after sendType is set, and the sale must neither print nor clear the plays.
     */
    @Test
    public void aSaleAnswerLackingItsTotalIsNotPrintedAndThePlaysStay() throws Exception {
        host.login("1234");
        host.choosePrinter();
        host.play("12", "10", "Nacional");
        TicketActions.sendType = "printer";
        TicketActions.handleSaveResult(new JSONObject(NO_TOTAL));
        assertEquals("", host.printed());
        assertEquals("QN 12 NA 10;", host.rows());
    }

    @Test
    public void aSaleAnswerLackingItsTotalIsNotSharedAndThePlaysStay() throws Exception {
        host.login("1234");
        host.play("12", "10", "Nacional");
        TicketActions.sendType = "whatsapp";
        TicketActions.handleSaveResult(new JSONObject(NO_TOTAL));
        host.idle();
        // No PDF named after the answer's barcode is written.
        assertFalse(new File(App.getExternalDir(), "SINTOTAL1.pdf").exists());
        assertEquals("QN 12 NA 10;", host.rows());
    }
}
