/*
 * Reads the recharge fields from the answer's data object and prints them as a short receipt: the
 * shared report header with the receipt's date, a bold title, then left-aligned label and value
 * lines. It must be started with start() rather than run() for the work to happen on its own
 * thread.
 */
package app.ticket.print;

import com.fmlottery.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.Strings;
import app.util.LogUtils;

/**
 * Prints the receipt of a phone recharge (the data of the /recargas/pos/new answer) off the UI
 * thread, under the header of the reports.
 */
public class TicketPrintJob extends Thread {

    public JSONObject response;

    public TicketPrintJob(JSONObject response) {
        this.response = response;
    }

    @Override
    public void run() {
        try {
            // A missing key anywhere below throws JSONException, and the catch only logs it. Lines
            // written before the failing key stay with the printer, but no cut follows them.
            JSONObject data = response.getJSONObject("data");

            PrinterManager.initialize();

            ReportPrinter.printHeader(data.getString("fecha"));
            PrinterManager.boldOn();
            PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_recarga)));

            PrinterManager.boldOff();
            PrinterManager.alignLeft();
            // Labels are left-aligned in 11 columns so every value starts in the same column;
            // "No.:" gets 7 spaces of padding.
            PrinterManager.printLine(String.format("%-11s %s", "No.:", data.getString("id")));
            PrinterManager.printLine(String.format("%-11s %s", Strings.getStringById(R.string.str_recarga) + ":", data.getString("compania")));
            PrinterManager.printLine(String.format("%-11s %s", Strings.getStringById(R.string.str_tel) + ":", data.getString("telefono")));

            PrinterManager.boldOn();
            PrinterManager.printLine(String.format("%-11s %s", Strings.getStringById(R.string.str_monto) + ":", "$" + data.getString("monto")));

            PrinterManager.feedLine();
            PrinterManager.feedLine();
            PrinterManager.feedLine();

            PrinterManager.feedAndCut();
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }
}
