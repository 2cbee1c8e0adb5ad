package app.ticket.print;

import com.fmlottery.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Company;
import app.model.Seller;
import app.core.Strings;
import app.util.LogUtils;

/**
 * Prize voucher with the same fields and header as WinnerTicket, but without the paid label and
 * with a signature line at the end.
 */
public class PrizeVoucher {

    public String date;
    public String ticketNumber;
    public String prize;
    public String code;

    /**
     * As in WinnerTicket, a parsing failure is logged and passed on, so no voucher is printed with
     * null fields.
     */
    public PrizeVoucher(JSONObject response) throws JSONException {
        try {
            date         = response.getString("fecha");
            ticketNumber = response.getString("ticket");
            code         = response.getString("codigo");
            prize        = response.getString("premio");
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
            throw ex;
        }
    }

    private void printHeader() {

        PrinterManager.flush();
        PrinterManager.pollPrinter();
        PrinterManager.startPrinter();
        PrinterManager.printLine(String.format("%s", Company.getName()));

        PrinterManager.finishPrinter();
        PrinterManager.flush();
        PrinterManager.initPrinter();

        PrinterManager.printLine(String.format("%s", Company.getSlogan()));
        PrinterManager.openPrinter();

        if(Company.getUseVentel() < 2) {
            PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_tel)
                    + ": " + Company.getPhone()));
        }
        String sellerLabel = Strings.getStringById(R.string.str_vendedor);
        // Reloaded before getName() is read. The seller line is printed regardless of
        // Company.showSeller().
        Seller.load();
        PrinterManager.printLine(String.format("%s", sellerLabel
                + ": " + Seller.getName()));

        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_fecha)
                + ": " + date));
        PrinterManager.connectPrinter();

        PrinterManager.printLine(String.format("%-11s %-10s", Strings.getStringById(R.string.str_ticket_no),
                ticketNumber));

        PrinterManager.printLine(String.format("%-11s %-10s", Strings.getStringById(R.string.str_code)
                + ": ", code));
        PrinterManager.connectPrinter();
    }

    public void printSignatureLine() {
        PrinterManager.initPrinter();
        PrinterManager.flush();

        PrinterManager.printLine(String.format("%s\n", "----------------------"));
        PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.str_firma_comprobante)));
    }

    public void printWinnerLabel() {
        PrinterManager.initPrinter();
        PrinterManager.flush();

        PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.str_ticket_ganador)));
    }

    public void printPrize() {
        PrinterManager.initPrinter();
        PrinterManager.flush();

        // The prize string is printed exactly as received after "$", with no two-decimal
        // formatting as the sale total gets.
        PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.str_monto)
                + ": $" + prize));
    }

    /**
     * Unlike WinnerTicket.print, this proceeds without checking isConnected(). The signature line
     * is printed last, after the prize.
     */
    public void print() {
        PrinterManager.resumePrinter();

        printHeader();

        PrinterManager.connectPrinter();

        printWinnerLabel();

        PrinterManager.connectPrinter();

        printPrize();

        PrinterManager.connectPrinter();
        PrinterManager.connectPrinter();
        PrinterManager.connectPrinter();

        printSignatureLine();

        PrinterManager.connectPrinter();
        PrinterManager.connectPrinter();
        PrinterManager.connectPrinter();

        PrinterManager.disconnectPrinter();
    }

}
