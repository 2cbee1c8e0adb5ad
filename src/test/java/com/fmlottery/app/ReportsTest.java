/*
 * Drives the app's report screens through host, the HostCase helper, against a stub server that
 * records each request and keeps the sold tickets. Most tests call login, then sales to put three
 * tickets on two days, then open a screen from the drawer. They wait a fixed time for the server's
 * answer and read the screen text returned by shows. Prints are captured by print, which keeps
 * only what the printer received during one menu action. Amount lines are matched through line, so
 * the expected text carries the same padding and accent bytes. The field winner is filled by sales
 * and read by payWinner, so a test must sell before it pays.
 */
package com.fmlottery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import com.solrinex.app.Main;

/**
 * Balance (plain and detailed), winning tickets, debt payments, the sales report for a date range,
 * the daily closing and the draw results: each from the drawer, against the stub server's sales,
 * and each print read back.
 */
public class ReportsTest extends HostCase {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Today is taken in a fixed zone rather than the host's, so hoy and ayer, both formatted
     * dd/MM/yyyy, name the same days whatever machine runs the tests.
     */
    private final LocalDate today = LocalDate.now(ZoneId.of("America/Santo_Domingo"));
    private final String hoy = DATE.format(today);
    private final String ayer = DATE.format(today.minusDays(1));

    /**
     * The server's answer for the winning sale; it stays null until sales runs, and payWinner
     * reads its ticket and codigo.
     */
    private JSONObject winner;

    /** Logs in with the printer chosen. */
    private void login() {
        host.login("1234");
        host.choosePrinter();
    }

    /**
     * Yesterday: 10 on 99 in Nacional (no prize). Today: 10 on 12 in Nacional (its first prize,
     * 600) and 10 on 99 in Loteka. Sales commission 10%.
     */
    private void sales() throws Exception {
        // The sale screen is opened once; every play and sale below happens on it.
        host.drawer("menu_vender");
        // The stub server's clock is moved back one day, so the first ticket is dated yesterday.
        host.server.setClock(Clock.offset(Clock.systemUTC(), Duration.ofDays(-1)));
        host.play("99", "10", "Nacional");
        host.sell("Ana");
        // With the real clock back, the other two tickets fall today, giving today's sales of 10 +
        // 10 = 20 and yesterday's of 10.
        host.server.setClock(Clock.systemUTC());
        host.play("12", "10", "Nacional");
        // sell returns the server's answer for this ticket, which is kept so the prize can be paid
        // later.
        winner = host.sell("Ana");
        host.play("99", "10", "Loteka");
        host.sell("Ana");
    }

    private void payWinner() {
        // Pays the prize by the ticket's number and its code, then confirms; after this the
        // balance and the closing show a paid prize of 600.
        host.byNumber("menu_pagar", winner.optString("ticket"), winner.optString("codigo"));
        host.button("positive");
    }

    /** A recharge the seller sold through the recharge service (4% commission). */
    private void recharge(String amount) throws Exception {
        // Posts straight to the stub server's HTTP port instead of going through the app, so the
        // recharge is recorded on the server's side for the terminal whose serial is Host.SERIAL.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + host.server.getHttpPort()
                + "/recargas/pos/new").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The body stream is closed before the response code is read, so the form-encoded fields
        // are fully sent first.
        try (OutputStream os = c.getOutputStream()) {
            os.write(("v_id=10&d_id=" + Host.SERIAL + "&company=claro&phone=8095550000&monto=" + amount)
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test at once; reading and then closing the input
        // stream ends the exchange.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** What the printer received while the item of the options menu ran. */
    private String print(String menuItem) {
        // printed() holds everything printed since the test began, so the text from before the
        // action is cut off by its length. Nothing waits here, so the result holds only output
        // produced while host.menu runs.
        int before = host.printed().length();
        host.menu(menuItem);
        return host.printed().substring(before);
    }

    private boolean visible(int id) {
        // The view is looked up on the current top activity; an id missing from its layout gives
        // null and a NullPointerException instead of a failed assertion.
        return host.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** An amount line as printed: "%18s %12s", the accents as their CP850 bytes. */
    private static String line(String label, String value) {
        // Example: line("Ventas", "20.00") gives "Ventas:" right-aligned in 18 characters, a
        // space, then "20.00" right-aligned in 12. The accents are replaced after the padding, so
        // each accented letter counts as one column even though its replacement is longer.
        return String.format("%18s %12s", label + ":", value)
                .replace("é", "<82>").replace("í", "<a1>").replace("ó", "<a2>");
    }

    /** A prize payment row as printed: its date and time, then the amount. */
    private static boolean hasPayment(String printed, String day, String amount) {
        // The time is matched as any two digits, a colon and two digits, followed by two spaces,
        // then the amount padded to 12 and a newline. Pattern.quote keeps the slashes of the day
        // and the dot of the amount literal.
        return Pattern.compile(Pattern.quote(day) + " \\d\\d:\\d\\d {2} "
                + Pattern.quote(String.format("%12s", amount)) + "\n").matcher(printed).find();
    }

    @Test
    public void theBalanceIsPlainOrDetailedItsBoxesFollowTheFlagsAndItPrints() throws Exception {
        login();
        sales();
        // Opened plain, the request carries detallado 0, and the figures come from today's two
        // tickets.
        host.drawer("menu_balance");
        host.waitMs(800);
        assertEquals("Balance", host.top().getTitle().toString());
        assertEquals(0, host.server.getLastRequest("APP_BALANCE").getInt("detallado"));
        String screen = shows("[ventas] 20.00");
        assertTrue(screen, screen.contains("[fecha] " + hoy));
        assertTrue(screen, screen.contains("Vendedor: Juan Pérez"));
        assertTrue(screen, screen.contains("[premios] 600.00"));
        assertTrue(screen, screen.contains("[resultado] -580.00"));
        assertTrue(screen, screen.contains("[comision_ventas] 2.00"));
        assertTrue(screen, screen.contains("[prestamos] 1000.00"));
        assertTrue(screen, screen.contains("[deuda_anterior] 250.00"));
        // Worked: 20 sold less 600 won gives -580; the 10% commission on 20 is 2, so the subtotal
        // is -580 - 2 = -582.
        assertTrue(screen, screen.contains("[subtotal] -582.00"));
        assertTrue(screen, screen.contains("[pagos_deudas] 800.00"));
        assertTrue(screen, screen.contains("[balance] -132.00"));      // 250 - 582 + 1000 - 800
        // The date's figure is the commission alone, $2.00.
        assertTrue(screen, screen.contains("[balance_fecha] $2.00"));
        // the seller sells recharges but sold none, paid no prize today
        assertTrue(visible(R.id.recargas_box));
        assertTrue(visible(R.id.comision_ventas_box));
        assertFalse(visible(R.id.comision_recargas_box));
        assertFalse(visible(R.id.pagos_premios_box));
        assertTrue(visible(R.id.prestamos_box));
        assertTrue(visible(R.id.pagos_deudas_box));
        assertFalse(visible(R.id.pagos_list_title));
        // plain: today's sales alone
        assertTrue(screen, screen.contains("[ventas_fecha] " + hoy) && !screen.contains("[ventas_fecha] " + ayer));

        // detailed: the days of the week
        assertTrue(Main.sideMenu.findItem(R.id.icon_search_detallado).isVisible());
        // Switching to detailed sends detallado 1, and the screen then lists yesterday's row
        // beside today's.
        host.menu("icon_search_detallado");
        host.waitMs(800);
        assertEquals(1, host.server.getLastRequest("APP_BALANCE").getInt("detallado"));
        screen = shows("[ventas_fecha] " + ayer);
        assertTrue(screen, screen.contains("[ventas_fecha] " + hoy));
        assertTrue(screen, screen.contains("[ventas_resultado] 9.00"));   // yesterday: 10 - 1

        // The print repeats the on-screen amounts in the padded layout built by line, with the
        // accent bytes in place.
        String printed = print("icon_print");
        assertTrue(printed, printed.contains("Banca La Suerte\n"));
        assertTrue(printed, printed.contains("Vendedor: Juan P<82>rez\n"));
        assertTrue(printed, printed.contains(line("Ventas", "20.00")));
        assertTrue(printed, printed.contains(line("Préstamos", "1000.00")));
        assertTrue(printed, printed.contains(line("Pagos de deudas", "800.00")));
        assertTrue(printed, printed.contains(line("Balance", "-132.00")));
        assertFalse(printed, printed.contains("recargas:"));               // hidden box, not printed
        assertFalse(printed, printed.contains("Pagos de premios"));
        assertFalse(printed, printed.contains("Nacional"));                // the balance has no lotteries
        // Each day of the detailed balance is printed as its date, a line break and the bytes
        // <1b>E, then its amount lines; yesterday sold 10.
        assertTrue(printed, printed.contains(ayer + "\n<1b>E" + line("Ventas", "10.00")));
        // Every print checked in these tests ends with the same bytes, <1d>VB.
        assertTrue(printed, printed.endsWith("<1d>VB"));

        // a paid prize shows its box and its list
        payWinner();
        // The balance is opened again so it loads the figures after the payment. The paid prize of
        // 600 then shows its box, a row in its list and a printed payment row with today's date.
        host.drawer("menu_balance");
        host.waitMs(800);
        screen = shows("[pagos_premios] 600.00");
        assertTrue(visible(R.id.pagos_premios_box));
        assertTrue(visible(R.id.pagos_list_title));
        assertTrue(screen, screen.contains("[valor] 600.00"));
        printed = print("icon_print");
        assertTrue(printed, printed.contains(line("Pagos de premios", "600.00")));
        assertTrue(printed, hasPayment(printed, hoy, "600.00"));
    }

    @Test
    public void theWinningTicketsAreListedAndPrinted() throws Exception {
        login();
        host.drawer("menu_balance");
        host.waitMs(800);
        // Despite its id, this menu item opens the winning tickets; with nothing sold yet the
        // server has none, and the dialog says so.
        assertTrue(Main.sideMenu.findItem(R.id.icon_pagos_deudas).isVisible());
        host.menu("icon_pagos_deudas");
        host.waitMs(800);
        shows("No hay tickets ganadores");
        host.button("OK");

        // After the sales, only the ticket on 12 has won.
        sales();
        host.drawer("menu_balance");
        host.waitMs(800);
        host.menu("icon_pagos_deudas");
        host.waitMs(800);
        String screen = shows("Tickets ganadores");
        assertTrue(screen, screen.contains("[codigo] " + winner.getString("ticket")));
        assertTrue(screen, screen.contains("[valor] 600.00"));
        assertTrue(screen, screen.contains("[fecha] " + hoy));

        int before = host.printed().length();
        host.button("positive");
        String printed = host.printed().substring(before);
        assertTrue(printed, printed.contains("TICKETS GANADORES"));
        // The printed range covers seven days, from six days back through today.
        assertTrue(printed, printed.contains(DATE.format(today.minusDays(6)) + " - " + hoy));
        // Each winning row is the ticket number left-aligned in 12 columns and the prize
        // right-aligned in 6.
        assertTrue(printed, printed.contains(String.format("%-12s %6s", winner.getString("ticket"), "600.00")));
        for (JSONObject t : host.server.getTickets()) {                   // the others won nothing
            // A sold ticket's number appears in the print exactly when it is the winner's, so the
            // two tickets that lost must be absent.
            assertEquals(t.getString("ticket").equals(winner.getString("ticket")), printed.contains(t.getString("ticket")));
        }
        assertTrue(printed, printed.endsWith("<1d>VB"));
    }

    @Test
    public void theDebtPaymentsAreShownInTheirDialog() throws Exception {
        login();
        host.drawer("menu_balance");
        host.waitMs(800);
        host.menu("icon_deudas");
        host.waitMs(800);
        // The last recorded request of this action shows that the dialog asked the server.
        assertEquals("PAGOS_DEUDAS_VENDEDOR", host.server.getLastRequest("PAGOS_DEUDAS_VENDEDOR").getString("action"));
        String screen = shows("Pagos de deudas");
        // The stub's two payments, 500 ten days ago and 300 three days ago, add up to the 800 of
        // pagos_deudas in the balance and the closing.
        assertTrue(screen, screen.contains("[fecha] " + DATE.format(today.minusDays(10)) + "\n[valor] 500.00"));
        assertTrue(screen, screen.contains("[fecha] " + DATE.format(today.minusDays(3)) + "\n[valor] 300.00"));
        host.button("positive");
        // Confirming closes the dialog and leaves none open.
        assertEquals(null, host.dialog());
    }

    @Test
    public void theSalesReportCoversADateRangeAndPrints() throws Exception {
        login();
        sales();
        int before = host.printed().length();
        host.drawer("menu_reportes");
        host.waitMs(800);
        assertEquals("Reportes", host.top().getTitle().toString());
        assertEquals("", host.printed().substring(before));                // showing it prints nothing
        // With no dates chosen, the report covers today alone, from today to today.
        String screen = shows("[fecha_desde] " + hoy);
        assertTrue(screen, screen.contains("[fecha_hasta] " + hoy));
        assertTrue(screen, screen.contains("[fecha] " + hoy));
        assertTrue(screen, screen.contains("[ventas] 20.00"));
        assertTrue(screen, screen.contains("[comision_ventas_label] Comisión ventas\n[comision_ventas] 2.00"));
        assertTrue(screen, screen.contains("[comision_recargas] 0.00"));
        assertTrue(screen, screen.contains("[valor_comision] $2.00"));
        // For one lottery today: 10 sold, a 10% commission of 1 and a prize of 600, so its balance
        // is 10 - 1 - 600 = -591.
        assertTrue(screen, screen.contains("[loteria] Nacional\n[valor_venta] 10.00\n[valor_comision] 1.00\n[valor_premios] 600.00\n[valor_balance] -591.00"));
        assertTrue(screen, screen.contains("[loteria] Loteka\n[valor_venta] 10.00"));

        // from yesterday
        host.click("fecha_desde");
        // Only the start date moves; the end stays today, as the recorded request shows.
        host.date("pickerFrom", ayer);
        shows("[fecha_desde] " + ayer);
        host.menu("icon_search");
        host.waitMs(800);
        JSONObject request = host.server.getLastRequest("APP_REPORTE");
        assertEquals(ayer, request.getString("fecha_desde"));
        assertEquals(hoy, request.getString("fecha_hasta"));
        screen = shows("[fecha] " + ayer + " - " + hoy);
        // Yesterday's 10 plus today's 20 gives 30, and the lottery played on both days sells 20.
        assertTrue(screen, screen.contains("[ventas] 30.00"));
        assertTrue(screen, screen.contains("[loteria] Nacional\n[valor_venta] 20.00"));
        assertTrue(screen, screen.contains("[ventas_fecha] " + ayer + "\n[ventas_ventas] 10.00"));
        assertTrue(screen, screen.contains("[ventas_fecha] " + hoy + "\n[ventas_ventas] 20.00"));

        String printed = print("icon_print");
        assertTrue(printed, printed.contains("Banca La Suerte\n"));
        assertTrue(printed, printed.contains(ayer + " - " + hoy + "\n"));
        assertTrue(printed, printed.contains("Nacional\n<1b>E" + line("Ventas", "20.00")));
        assertTrue(printed, printed.contains(line("Recargas", "0.00")));
        assertTrue(printed, printed.contains(line("Ventas", "30.00")));
        assertTrue(printed, printed.contains(line("Premios", "600.00")));
        // Worked: 30 sold less 600 won gives -570, and the 10% commission on 30 is $3.00.
        assertTrue(printed, printed.contains(line("Resultado", "-570.00")));
        assertTrue(printed, printed.contains(line("Comisión total", "$3.00")));
        assertTrue(printed, printed.contains(ayer + "\n<1b>E" + line("Ventas", "10.00")));
        assertTrue(printed, printed.endsWith("<1d>VB"));

        // a start after the end: the server refuses it, the report shown stays
        host.click("fecha_desde");
        // Tomorrow as the start with today as the end is an inverted range. After the error is
        // dismissed, the earlier report with 30.00 is still on screen.
        host.date("pickerFrom", DATE.format(today.plusDays(1)));
        host.menu("icon_search");
        host.waitMs(800);
        shows("Rango de fechas inválido");
        host.button("OK");
        shows("[ventas] 30.00");

        // a day with no sales
        host.click("fecha_desde");
        // A day long before the test data has no tickets, so the totals read zero and no lottery
        // rows or day rows are shown or printed.
        host.date("pickerFrom", "01/03/2020");
        host.click("fecha_hasta");
        host.date("pickerTo", "01/03/2020");
        host.menu("icon_search");
        host.waitMs(800);
        screen = shows("[fecha] 01/03/2020");
        assertTrue(screen, screen.contains("[ventas] 0.00"));
        assertTrue(screen, screen.contains("[valor_comision] $0.00"));
        assertFalse(screen, screen.contains("[loteria]") || screen.contains("[ventas_fecha]"));
        printed = print("icon_print");
        assertTrue(printed, printed.contains(line("Ventas", "0.00")));
        assertFalse(printed, printed.contains("Nacional"));
    }

    @Test
    public void theDailyClosingShowsEveryAmountAndListAndPrints() throws Exception {
        login();
        // the closing first: its stores are set up without the balance's help
        host.drawer("menu_cuadre");
        host.waitMs(800);
        assertEquals("Cuadre", host.top().getTitle().toString());
        // With nothing sold, the sales commission box stays hidden and no lottery rows appear.
        String screen = shows("[ventas] 0.00");
        assertFalse(visible(R.id.comision_ventas_box));
        assertFalse(screen, screen.contains("[loteria]"));

        sales();
        payWinner();
        // The recharge of 100 at 4% adds 4.00 of recharge commission on top of the 2.00 of sales
        // commission.
        recharge("100");
        host.drawer("menu_cuadre");
        host.waitMs(800);
        screen = shows("[fecha] " + hoy);
        assertTrue(screen, screen.contains("[loteria] Nacional\n[valor_venta] 10.00\n[valor_comision] 1.00\n[valor_premios] 600.00\n[valor_balance] -591.00"));
        assertTrue(screen, screen.contains("[loteria] Loteka\n[valor_venta] 10.00\n[valor_comision] 1.00\n[valor_premios] 0.00\n[valor_balance] 9.00"));
        assertTrue(screen, screen.contains("[recargas] 100.00"));
        assertTrue(screen, screen.contains("[ventas] 20.00"));
        assertTrue(screen, screen.contains("[premios] 600.00"));
        assertTrue(screen, screen.contains("[resultado] -580.00"));
        assertTrue(screen, screen.contains("[comision_ventas] 2.00"));
        assertTrue(screen, screen.contains("[comision_recargas] 4.00"));
        assertTrue(screen, screen.contains("[pagos_premios] 600.00"));
        assertTrue(screen, screen.contains("[prestamos] 1000.00"));
        assertTrue(screen, screen.contains("[deuda_anterior] 250.00"));
        assertTrue(screen, screen.contains("[subtotal] -486.00"));          // 20 + 100 - 600 - 6
        assertTrue(screen, screen.contains("[pagos_deudas] 800.00"));
        assertTrue(screen, screen.contains("[balance] -36.00"));            // 250 - 486 + 1000 - 800
        // The date's figure is the total commission, 2 + 4 = 6.
        assertTrue(screen, screen.contains("[balance_fecha] $6.00"));
        // With a recharge sold and a prize paid, every optional box and the payments list are
        // shown.
        for (int box : new int[]{R.id.recargas_box, R.id.comision_ventas_box, R.id.comision_recargas_box,
                R.id.pagos_premios_box, R.id.prestamos_box, R.id.pagos_deudas_box, R.id.pagos_list}) {
            assertTrue(visible(box));
        }
        assertTrue(screen, screen.contains("[valor] 600.00"));
        // The day rows list both days of sales, while the totals above them are today's alone.
        assertTrue(screen, screen.contains("[ventas_fecha] " + ayer) && screen.contains("[ventas_fecha] " + hoy));

        String printed = print("icon_print");
        assertTrue(printed, printed.contains("Banca La Suerte\n"));
        // In the closing's header, the date line comes directly before the seller line.
        assertTrue(printed, printed.contains(hoy + "\nVendedor: Juan P<82>rez\n"));
        assertTrue(printed, printed.contains("Nacional\n<1b>E" + line("Ventas", "10.00")));
        assertTrue(printed, printed.contains(line("Recargas", "100.00")));
        assertTrue(printed, printed.contains(line("Resultado", "-580.00")));
        assertTrue(printed, printed.contains(line("Comisión recargas", "4.00")));
        assertTrue(printed, printed.contains(line("Pagos de premios", "600.00")));
        assertTrue(printed, printed.contains(line("Deuda anterior", "250.00")));
        assertTrue(printed, printed.contains(line("Subtotal", "-486.00")));
        assertTrue(printed, printed.contains(line("Balance", "-36.00")));
        assertTrue(printed, printed.contains(line("Comisión total", "$6.00")));
        assertTrue(printed, hasPayment(printed, hoy, "600.00"));
        assertTrue(printed, printed.contains(ayer + "\n<1b>E" + line("Ventas", "10.00")));
        assertTrue(printed, printed.endsWith("<1d>VB"));
    }

    @Test
    public void theDrawResultsOfADayAreListedAndPrinted() throws Exception {
        login();
        host.drawer("menu_sorteos");
        // The results screen gets a longer wait than the report screens before its answer is read.
        host.waitMs(2000);
        assertEquals("Sorteos", host.top().getTitle().toString());
        // The screen opens on today's date, which is sent to the server as fecha.
        assertEquals(hoy, host.server.getLastRequest("APP_SORTEOS").getString("fecha"));
        String screen = shows("[fecha] " + hoy);
        assertTrue(screen, screen.contains("[loteria] Nacional\n[primera] 12\n[segunda] 34\n[tercera] 56"));

        host.click("fecha");
        // Yesterday's results replace today's on screen, so today's first prize, 12, must be gone.
        host.date("Datepickerdialog", ayer);
        host.click("consultar");
        host.waitMs(2000);
        screen = shows("[loteria] Nacional\n[primera] 50\n[segunda] 17\n[tercera] 83");
        assertTrue(screen, screen.contains("[loteria] Real\n[primera] 09"));
        assertFalse(screen, screen.contains("[primera] 12\n"));

        String printed = print("icon_print");
        assertTrue(printed, printed.contains("Resultados de loter<a1>as"));
        assertTrue(printed, printed.contains("Fecha: " + ayer));
        // Each printed result row is the lottery name, padded after three spaces, then its three
        // numbers in columns.
        assertTrue(printed, printed.contains("   Nacional     50   17   83"));
        assertTrue(printed, printed.contains("   Real         09   33   57"));
        assertTrue(printed, printed.endsWith("<1d>VB"));

        // a day without results
        host.click("fecha");
        host.date("Datepickerdialog", "01/03/2020");
        host.click("consultar");
        host.waitMs(2000);
        // On a day the stub has no results for, only the empty message is shown.
        screen = shows("No hay datos para mostrar");
        assertFalse(screen, screen.contains("[loteria]"));
    }
}
