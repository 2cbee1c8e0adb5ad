/*
 * Drives recharges end to end through Host. A carrier from the grid opens an edit dialog, and
 * accepting it shows a confirm dialog. Confirming sends the request to host.server, which stores
 * it; the result is then shown and, once a printer is chosen, printed. lastRecharge reads back
 * what the server stored, and printed reads what reached the printer.
 */
package com.fmlottery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import com.mikepenz.iconics.IconicsDrawable;
import com.solrinex.app.Main;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;

import app.avatar.ReportsFragment;
import app.util.TimeUtils;
import com.github.mikephil.charting.data.BarDataSet;

/** Phone recharges: make one, the balance, a void, the history with its chart, a pushed one. */
public class RechargeTest extends HostCase {

    /** The recharge service's address: nothing in the app sets it, the terminal's configuration does. */
    private void serviceAt(String url) {
        // commit, unlike apply, writes at once, so the next request already reads the new address.
        RuntimeEnvironment.getApplication().getSharedPreferences("fmlottery_sesdb", Context.MODE_PRIVATE).edit()
                .putString("server_url", url).commit();
    }

    /** Types into a field key by key, as the phone's watcher sees typing. */
    private void keys(String id, String text) {
        EditText field = (EditText) host.find(id);
        field.requestFocus();
        for (char c : text.toCharArray()) {
            // Inserting at the cursor instead of setting the whole text fires the watcher once per
            // character. It also follows the cursor when the watcher reformats the text, for
            // example by adding parentheses and a dash.
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
        // Lets queued UI work finish before the field is read.
        host.idle();
    }

    /** A carrier of the grid, then phone and amount, accepted and confirmed. */
    private void recharge(String carrier, String phone, String amount) {
        host.click(carrier);
        keys("recarga_make_telefono", phone);
        host.type("recarga_make_monto", amount);
        host.button("positive");
        host.click("recargas_btn_confirm");
        // Gives the request and its reply time to arrive before the caller checks the server or
        // the screen.
        host.waitMs(1500);
    }

    /**
     * Picks the paired printer from the main menu, so later receipts are captured by printed.
     */
    private void choosePrinter() {
        host.menu("icon_printer");
        host.click("Impresora POS-58/" + Host.PRINTER_MAC);
        host.waitMs(1000);
    }

    private JSONObject lastRecharge() {
        List<JSONObject> all = host.server.getRecharges();
        // Null when the server holds no recharge, which the refusal tests rely on; otherwise the
        // latest one stored.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void aRechargeFromTheSaleScreenIsConfirmedSentAndPrinted() throws Exception {
        host.login("1234");
        host.choosePrinter();

        host.menu("icon_recarga");
        String grid = host.show();
        int claro = grid.indexOf("Claro"), orange = grid.indexOf("Orange"), viva = grid.indexOf("Viva");
        int tricom = grid.indexOf("Tricom"), digicel = grid.indexOf("Digicel"), natcom = grid.indexOf("Natcom");
        // Checks the grid order by comparing where each carrier's name first appears in the screen
        // text.
        assertTrue(grid, claro < orange && orange < viva && viva < tricom && tricom < digicel && digicel < natcom);
        host.click("Orange");
        keys("recarga_make_telefono", "8295551234");
        // Ten typed digits come back formatted: 8295551234 shows as (829) 555-1234.
        shows("[recarga_make_telefono] (829) 555-1234");
        host.type("recarga_make_monto", "150");
        host.button("positive");
        // The confirm dialog names the carrier differently from the grid button that was clicked.
        String confirm = shows("[recargas_company] Altice");
        assertTrue(confirm, confirm.contains("[recargas_monto] $150") && confirm.contains("[recargas_telefono] (829) 555-1234"));
        host.click("recargas_btn_confirm");
        host.waitMs(1500);

        JSONObject sent = host.server.getLastRequest("/recargas/pos/new");
        // The request carries the lower-case carrier key and the formatted phone, while the stored
        // recharge below keeps only the digits.
        assertEquals("orange", sent.getString("company"));
        assertEquals("(829) 555-1234", sent.getString("phone"));
        assertEquals("10", sent.getString("v_id"));
        JSONObject stored = lastRecharge();
        assertEquals("8295551234", stored.getString("telefono"));
        shows("Recarga de $150.00 a (829) 555-1234 (Orange) realizada");
        String printed = host.printed();
        // The receipt number is the id the server gave the stored recharge, so the two are matched
        // here.
        assertTrue(printed, printed.contains("No.:        " + stored.getString("id") + "\n"));
        assertTrue(printed, printed.contains("Recarga:    Orange\n"));
        assertTrue(printed, printed.contains("Tel:        (829) 555-1234\n"));
        assertTrue(printed, printed.contains("Monto:      $150.00\n"));
        assertTrue(printed, printed.endsWith("<1d>VB"));
    }

    @Test
    public void theServersRefusalsReopenTheEditDialogWithTheMessage() throws Exception {
        host.login("4321");
        // This PIN opens on the reports fragment, so the recharge grid is reachable without a menu
        // step.
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ReportsFragment);
        // a mobile carrier: 11 digits
        recharge("Digicel", "8095551234", "100");
        // The server refuses the ten-digit number, and the edit dialog comes back with both typed
        // values kept.
        String screen = shows("debe tener 11 dígitos");
        assertTrue(screen, screen.contains("[md_title] Hacer recarga") && screen.contains("[recarga_make_telefono] (809) 555-1234")
                && screen.contains("[recarga_make_monto] 100"));
        ((EditText) host.find("recarga_make_telefono")).setText("");
        // Eleven digits pass for this carrier, which leaves the amount check: 10 is below the 20
        // minimum.
        keys("recarga_make_telefono", "50937001234");
        host.type("recarga_make_monto", "10");
        host.button("positive");
        host.click("recargas_btn_confirm");
        host.waitMs(1500);
        screen = shows("El monto debe estar entre $20.00 y $5000.00");
        assertTrue(screen, screen.contains("[recarga_make_monto] 10"));
        // Neither refusal stored anything.
        assertNull(lastRecharge());

        // The phone is kept from the last attempt, so only the amount changes; 25 lies inside 20
        // to 5000.
        host.type("recarga_make_monto", "25");
        host.button("positive");
        host.click("recargas_btn_confirm");
        host.waitMs(1500);
        assertEquals("50937001234", lastRecharge().getString("telefono"));
        assertEquals("digicel", lastRecharge().getString("compania"));
    }

    @Test
    public void emptyFieldsAreRefusedAndTheConfirmGoesBackToEditOrCancels() throws Exception {
        host.login("4321");
        host.click("Claro");
        // A blank amount is checked before the still empty phone, so the amount message comes
        // first.
        host.type("recarga_make_monto", "  ");
        host.button("positive");
        shows("Monto no válido");
        host.type("recarga_make_monto", "50");
        host.button("positive");
        shows("Teléfono no válido");
        keys("recarga_make_telefono", "8095550000");
        // With both fields valid, accept opens the confirm dialog.
        host.button("positive");
        shows("[recargas_telefono] (809) 555-0000");
        host.button("positive");   // Editar
        // Editing reopens the first dialog with both values kept.
        String screen = shows("[recarga_make_telefono] (809) 555-0000");
        assertTrue(screen, screen.contains("[recarga_make_monto] 50"));
        host.button("positive");
        host.button("negative");   // Cancelar
        assertNull(host.dialog());
        // Cancelling from the edit dialog sends no request at all.
        assertNull(host.server.getLastRequest("/recargas/pos/new"));
    }

    @Test
    public void withTheServiceUnreachableTheConfirmComesBackWithTheConnectionError() throws Exception {
        host.login("4321");
        int closed;
        // Port 0 makes the system pick a free port. Closing the socket leaves that port with no
        // listener, so connecting to it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        serviceAt("http://127.0.0.1:" + closed);
        recharge("Viva", "8095550000", "50");
        shows("Error de conexión con el servidor");
        // Closing the error returns to the confirm dialog rather than dismissing it, so the user
        // can retry.
        host.click("bt_close");
        shows("[recargas_btn_confirm]");
        assertNull(lastRecharge());
    }

    @Test
    public void theBalanceIsShownFromTheRechargeScreenOfTheDrawer() throws Exception {
        host.login("1234");
        host.drawer("menu_recargas");
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ReportsFragment);
        // The drawer entry swaps the side menu, so an item of the other menu is gone.
        assertNull(Main.sideMenu.findItem(R.id.icon_theme));   // menu_recargas: report, balance, void
        host.menu("icon_saldo");
        host.waitMs(1000);
        // Worked example: cash 5000.00 plus credit 2000.00 gives the 7000.00 total.
        String screen = shows("[recargas_saldo_contado] 5000.00");
        assertTrue(screen, screen.contains("[recargas_saldo_credito] 2000.00") && screen.contains("[recargas_saldo_total] 7000.00"));
        host.button("negative");
        assertNull(host.dialog());
    }

    @Test
    public void aRechargeIsVoidedFromTheListAndItsAmountGoesBackToTheBalance() throws Exception {
        host.login("4321");
        recharge("Claro", "8095551111", "100");
        recharge("Tricom", "8095552222", "5000");   // cash spent, then credit
        host.menu("icon_void");
        host.waitMs(1000);
        String list = shows("[md_title] Recargas realizadas");
        // The list shows each recharge by its formatted phone and amount.
        assertTrue(list, list.contains("(809) 555-2222") && list.contains("$5000.00"));
        host.item("(809) 555-2222");
        shows("¿Anular recarga?");
        // Declining the question leaves the recharge with estatus 1.
        host.button("negative");
        assertEquals(1, lastRecharge().getInt("estatus"));

        host.item("(809) 555-2222");
        host.button("positive");
        host.waitMs(1000);
        // The message quotes the stored recharge's id and the amount returned.
        shows("Recarga " + lastRecharge().getString("id") + " anulada: $5000.00 devueltos al saldo");
        assertEquals(0, lastRecharge().getInt("estatus"));
        // After the void, the server holds 4900 cash and 2000 credit under key 11.
        assertEquals(4900.0, host.server.getRechargeBalance("11").getDouble("contado"), 0.001);
        assertEquals(2000.0, host.server.getRechargeBalance("11").getDouble("credito"), 0.001);
    }

    @Test
    public void theHistoryListsTheRechargesWithTheirTotalsAndChart() throws Exception {
        host.login("4321");
        recharge("Claro", "8095551111", "100");
        recharge("Viva", "8095553333", "1500.5");
        host.menu("icon_reporte");
        host.waitMs(1000);
        JSONObject asked = host.server.getLastRequest("APP_RECARGAS_HISTORY");
        // Today's day, month and year, zero-padded as dd/MM/yyyy, form the default range sent for
        // the report.
        String today = String.format("%02d/%02d/%d", TimeUtils.dayOfMonth(), TimeUtils.currentMonth(), TimeUtils.currentYear());
        assertEquals(today, asked.getString("fecha_desde"));
        assertEquals(today, asked.getString("fecha_hasta"));
        // Worked example: the two recharges, 100 and 1500.5, add up to the 1600.50 shown.
        String screen = shows("[text_ventas] 1600.50");
        assertTrue(screen, screen.contains("[text_total_ventas] 64.02") && screen.contains("$1500.50"));
        // Once the report has loaded, the progress layout is faded out and the list is shown.
        assertEquals(0f, ReportsFragment.progressLayout.getAlpha(), 0f);
        assertEquals(View.VISIBLE, ReportsFragment.reportList.getVisibility());
        BarDataSet bars = ReportsFragment.salesChart.getData().getDataSets().get(0);
        // There is one bar per grid carrier, in grid order: the first carrier's 100, the third's
        // 1500.5 rounded to 1501, and 0 for the sixth, which had no recharge.
        assertEquals(6, bars.getEntryCount());
        assertEquals(100f, bars.getEntryForIndex(0).getY(), 0f);
        assertEquals(1501f, bars.getEntryForIndex(2).getY(), 0f);
        assertEquals(0f, bars.getEntryForIndex(5).getY(), 0f);
        // The value label is grouped by thousands, so 1501 shows as 1,501.
        assertEquals("1,501", bars.getFormattedValue(2, 0, null));
        // The axis label at 3 names the carrier whose bar is entry 2, so labels count from 1 while
        // entries count from 0.
        assertEquals("Viva", ReportsFragment.salesChart.getXAxis().getFormattedLabel(3f));
        // the search icon shows on the header
        assertNotEquals(((ColorDrawable) host.find("lyt_header").getBackground()).getColor(),
                ((IconicsDrawable) host.find("consultar").getBackground()).getColor());

        // a start after the end is refused
        host.click("fecha_desde");
        DatePickerDialog picker = (DatePickerDialog) host.top().getFragmentManager().findFragmentByTag("pickerFrom");
        // The month is zero-based, so this is January 1 of next year, a start after today's end.
        picker.onDayOfMonthSelected(TimeUtils.currentYear() + 1, 0, 1);
        host.button("OK");
        host.click("consultar");
        host.waitMs(1000);
        shows("Rango de fechas inválido");
    }

    @Test
    public void aRechargeTheServerPushesIsSentAtOnceAndPrinted() throws Exception {
        host.login("4321");
        choosePrinter();
        // The push carries the terminal serial, the carrier key, a digits-only phone and the
        // amount. No dialog opens; the recharge is sent at once.
        host.server.push(new JSONObject().put("action", "APP_RECARGAS_REQUEST").put("success", true)
                .put("serial", Host.SERIAL).put("company", "natcom").put("phone", "50937005555").put("monto", "75"));
        host.waitMs(1500);
        assertEquals("natcom", lastRecharge().getString("compania"));
        // Eleven digits format as (509) 370-05555: the first three in parentheses, the next three,
        // then the rest.
        shows("Recarga de $75.00 a (509) 370-05555 (Natcom) realizada");
        assertTrue(host.printed().contains("Monto:      $75.00\n"));

        // A failed push shows the server's message.
        host.server.push(new JSONObject().put("action", "APP_RECARGAS_REQUEST").put("success", false)
                .put("msg", "Solicitud de recarga rechazada"));
        host.waitMs(800);
        shows("Solicitud de recarga rechazada");
    }
}
