/*
 * Prints a complete ticket through static PrinterManager commands. printTicket calls the sections
 * in a fixed order: header, draw line, column headers, bet lines, total, footer and serial, then
 * feeds and cuts. Only the four public fields can vary between calls; every other text and amount
 * is written into the code. Every section except printSerial sets its own alignment and bold state
 * before printing.
 */
package app.ticket.print;

import app.core.Strings;
import app.model.DeviceInfo;

import com.fmlottery.app.R;

public class TicketPrinter
{

    /**
     * These sample values are printed as-is. `serial` is printed last, on its own, by
     * `printSerial()`.
     */
    public String date = "19/Ago/2019 06:01 PM";
    public String ticketNumber = "2521190604";
    public String code = "0860";
    public String serial = "156625211906040860";

    private void printHeader() {

        // The code page is selected before any text. The first header line prints centred, bold
        // and double size; double size and bold are then switched off for the lines after it.
        PrinterManager.selectCodePage();
        PrinterManager.feedLine();
        PrinterManager.alignCenter();
        PrinterManager.boldOn();
        PrinterManager.doubleSizeOn();

        // String.format with a single %s returns the argument unchanged, so these lines print the
        // given text as written.
        PrinterManager.printLine(String.format("%s", "Agencia Demo"));

        PrinterManager.doubleSizeOff();
        PrinterManager.alignCenter();

        PrinterManager.boldOff();
        PrinterManager.printLine(String.format("%s", "La k siempre paga"));


        PrinterManager.alignLeft();
        PrinterManager.printLine(String.format("%s", "Tel: (000) 000-0000"));

        PrinterManager.alignLeft();
        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_fecha) + ": " + date));

        PrinterManager.feedLine();
        // With the default fields this prints the localized ticket label followed by 2521190604 -
        // Cod: 0860.
        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_ticket) + ": " + ticketNumber + " - Cod: " + code));

        PrinterManager.feedLine();
        PrinterManager.alignCenter();
        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.tickete_venta_loteria)));
    }

    private void printNightDraw() {

        PrinterManager.boldOff();
        PrinterManager.alignLeft();
        PrinterManager.printLine(String.format("%s", "NA -> Nacional Noche"));
    }

    /**
     * Widths 2, 9, 10 and 7 plus three single spaces give 31 characters, the same as the total
     * row's 12, 10 and 7. The last column is right-aligned so amounts line up. A localized header
     * longer than its width is not cut and pushes later columns right.
     */
    private void printColumnHeaders() {
        PrinterManager.boldOff();
        PrinterManager.alignLeft();
        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "PR", Strings.getStringById(R.string.str_numeros), Strings.getStringById(R.string.str_loterias), Strings.getStringById(R.string.str_valor)));
        PrinterManager.printLine(String.format("%s", "-------------------------------"));
    }

    public void printBetLines() {

        PrinterManager.boldOn();
        PrinterManager.alignLeft();
        // Example: QN, 04, NA and $50 become "QN", "04" plus 7 spaces, "NA" plus 8 spaces, then 4
        // spaces before "$50". Amounts are built by string concatenation, so 50 prints as "$50"
        // with no decimals.
        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "QN", "04", "NA", "$" + 50));

        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "QN", "09", "NA", "$" + 50));

        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "QN", "40", "NA", "$" + 50));

        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "QN", "55", "NA", "$" + 50));

        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "QN", "60", "NA", "$" + 50));

        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "QN", "80", "NA", "$" + 50));

        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "QN", "91", "NA", "$" + 550));

        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "PL", "04-09", "NA", "$" + 50));

        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "PL", "50-95", "NA", "$" + 50));

        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "PL", "88-60", "NA", "$" + 50));

        PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s", "PL", "91-30", "NA", "$" + 50));
    }

    public void printTotal()
    {

        PrinterManager.alignLeft();
        PrinterManager.boldOff();
        PrinterManager.printLine(String.format("%s", "-------------------------------"));

        PrinterManager.boldOn();
        // The fixed total matches the fixed bet lines: ten lines at $50 and one at $550 make
        // $1050, and eleven lines appear as the count "011".
        PrinterManager.printLine(String.format("%-12s %-10s %7s", Strings.getStringById(R.string.str_total) + ":", "" + "011", "$" + 1050));
        PrinterManager.feedLine();
    }

    public void printFooter()
    {

        PrinterManager.boldOff();
        PrinterManager.alignCenter();
        PrinterManager.printLine(String.format("%s", "REVISE SU TICKET"));
        PrinterManager.printLine(String.format("%s", "GRACIAS Y BUENA SUERTE"));
        PrinterManager.printLine(String.format("%s", "No Pagamos Sin Ticket"));
    }

    public void printTicket() {

        if(DeviceInfo.isEmulator()) {
            PrinterManager.isConnected();
        }
        PrinterManager.initialize();

        //=== HEADER ===========================================
        printHeader();

        //=== NIGHT DRAW ========================================
        printNightDraw();

        //=== COLUMN HEADERS =======================================
        PrinterManager.feedLine();
        printColumnHeaders();

        //=== BET LINES ================================================
        printBetLines();

        //=== TOTAL ====================================================
        printTotal();

        //=== FOOTER =================================================
        printFooter();

        //=== SERIAL ===================================================
        printSerial();

        // Two blank lines follow the QR code before feedAndCut, so the cut falls below the serial.
        PrinterManager.feedLine();
        PrinterManager.feedLine();
        PrinterManager.feedAndCut();
    }

    public void printSerial() {
        // The serial goes through `printQrCode` rather than `printLine`, unlike every other field.
        PrinterManager.printQrCode(serial);
    }

}
