/*
 * Builds a paid-winner receipt from a JSON response with four strings and prints it through
 * PrinterManager's static calls. print() first checks the printer connection and returns without
 * output when the printer is not connected. Otherwise it prints the header, the winner and paid
 * labels, the prize amount and five feeds, and then cuts. The header and section methods match
 * those of PrizeVoucher, and the printed sequence has no signature line.
 */
package app.ticket.print;

import com.fmlottery.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Company;
import app.model.Seller;
import app.core.Strings;
import app.util.LogUtils;

public class WinnerTicket {
    public String date;
    public String ticketNumber;
    public String prize;
    public String code;

    /**
     * A missing key is logged and passed on, so no receipt is printed with null fields.
     */
    public WinnerTicket(JSONObject response) throws JSONException {
        try {
            date = response.getString("fecha");
            ticketNumber = response.getString("ticket");
            code = response.getString("codigo");
            prize = response.getString("premio");
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
            throw ex;
        }
    }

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

        // The phone line prints only when Company.getUseVentel() returns less than 2.
        if(Company.getUseVentel() < 2) {
            PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_tel)
                    + ": " + Company.getPhone()));
        }
        String sellerLabel = Strings.getStringById(R.string.str_vendedor);
        // Seller is reloaded before its name is read. This header prints the seller whatever
        // Company.showSeller() returns.
        Seller.load();
        PrinterManager.printLine(String.format("%s", sellerLabel
                + ": " + Seller.getName()));

        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_fecha)
                + ": " + date));
        PrinterManager.feedLine();

        // The label is padded to 11 characters, so the ticket number and the code start in the
        // same column.
        PrinterManager.printLine(String.format("%-11s %-10s", Strings.getStringById(R.string.str_ticket_no),
                ticketNumber));

        PrinterManager.printLine(String.format("%-11s %-10s", Strings.getStringById(R.string.str_code)
                + ": ", code));
        PrinterManager.feedLine();
    }

    /**
     * Being static, it uses no parsed field and can be called without a WinnerTicket instance.
     */
    public static void printPaidLabel() {
        PrinterManager.boldOff();
        PrinterManager.alignCenter();

        PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.str_ticket_pagado)));
    }

    public void printSignatureLine() {
        PrinterManager.boldOff();
        PrinterManager.alignCenter();

        PrinterManager.printLine(String.format("%s\n", "----------------------"));
        PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.str_firma_comprobante)));
    }

    public void printWinnerLabel() {
        PrinterManager.boldOff();
        PrinterManager.alignCenter();

        PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.str_ticket_ganador)));
    }

    /**
     * The prize string is printed exactly as it was received, after a "$" sign, with no number
     * formatting.
     */
    public void printPrize() {
        PrinterManager.boldOff();
        PrinterManager.alignCenter();

        PrinterManager.printLine(String.format("%s\n", Strings.getStringById(R.string.str_monto)
                + ": $" + prize));
    }

    /**
     * The connection is checked before initialize(), so when the printer is not connected this
     * method sends it no commands at all.
     */
    public void print() {
        if (!PrinterManager.isConnected()) {
            return;
        }

        PrinterManager.initialize();

        printHeader();

        PrinterManager.feedLine();

        printWinnerLabel();
        printPaidLabel();

        PrinterManager.feedLine();

        printPrize();

        // Five feeds advance the paper past the amount before feedAndCut().
        PrinterManager.feedLine();
        PrinterManager.feedLine();
        PrinterManager.feedLine();
        PrinterManager.feedLine();
        PrinterManager.feedLine();

        PrinterManager.feedAndCut();
    }

}
