/*
 * Builds a prize voucher from a JSON response holding four strings and prints it as one receipt
 * through PrinterManager's static calls. Only print() drives the output: it initializes the
 * printer, then prints the header, the winner label, the prize amount and a signature line with
 * blank feeds between them, and ends with a cut. Bold, alignment and size are printer state that
 * carries from one call to the next, so each section sets the modes it needs before its first
 * line. Unlike WinnerTicket, it checks no connection and prints no paid label.
 */
package app.ticket.print;

import com.fmlottery.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Company;
import app.model.Seller;
import app.core.Strings;
import app.util.LogUtils;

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

    /**
     * The company name prints in bold double size, then bold and size are reset so the slogan
     * prints centered at normal weight. The phone line appears only when Company.getUseVentel()
     * returns less than 2.
     */
    private void printHeader() {

        PrinterManager.alignCenter();
        PrinterManager.boldOn();
        PrinterManager.doubleSizeOn();
        PrinterManager.printLine(String.format("%s", Company.getName()));

        PrinterManager.doubleSizeOff();
        PrinterManager.alignCenter();
        PrinterManager.boldOff();

        PrinterManager.printLine(String.format("%s", Company.getSlogan()));
        PrinterManager.alignLeft();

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
        PrinterManager.feedLine();

        // Both "%-11s %-10s" rows pad the label to 11 characters, so the ticket number and the
        // code start in the same column.
        PrinterManager.printLine(String.format("%-11s %-10s", Strings.getStringById(R.string.str_ticket_no),
                ticketNumber));

        PrinterManager.printLine(String.format("%-11s %-10s", Strings.getStringById(R.string.str_code)
                + ": ", code));
        PrinterManager.feedLine();
    }

    public void printSignatureLine() {
        PrinterManager.boldOff();
        PrinterManager.alignCenter();

        // A centered dash rule, with the signature caption printed under it.
        PrinterManager.printLine(String.format("%s\n", "----------------------"));
        PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.str_firma_comprobante)));
    }

    public void printWinnerLabel() {
        PrinterManager.boldOff();
        PrinterManager.alignCenter();

        PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.str_ticket_ganador)));
    }

    public void printPrize() {
        PrinterManager.boldOff();
        PrinterManager.alignCenter();

        PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.str_monto)
                + ": $" + prize));
    }

    /**
     * Three feeds separate the prize amount from the signature rule, and three more follow the
     * caption before feedAndCut().
     */
    public void print() {
        PrinterManager.initialize();

        printHeader();

        PrinterManager.feedLine();

        printWinnerLabel();

        PrinterManager.feedLine();

        printPrize();

        PrinterManager.feedLine();
        PrinterManager.feedLine();
        PrinterManager.feedLine();

        printSignatureLine();

        PrinterManager.feedLine();
        PrinterManager.feedLine();
        PrinterManager.feedLine();

        PrinterManager.feedAndCut();
    }

}
