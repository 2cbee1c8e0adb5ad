/*
 * Turns a sale response into a printable lottery ticket and prints it through PrinterManager's
 * static calls. The constructor reads the ticket fields and the plays from the "data" object,
 * builds one legend entry per lottery code, and captures the printer address and the paper width.
 * print() then writes, in order, the header, the lottery legend, the column titles, one row per
 * play, the totals, the footer lines and a QR code, and cuts. Column layouts come in two widths:
 * 48 characters when the paper width is "80mm" and 31 otherwise.
 */
package app.ticket.print;

import com.fmlottery.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Company;
import app.model.DeviceInfo;
import app.model.Seller;
import app.lottery.client.model.entity.Bet;
import app.core.App;
import app.core.Strings;
import app.lottery.combinations.LotteryRegistry;
import app.util.LogUtils;
import app.util.StringUtils2;

public class SaleTicket {
    public String date;
    public String ticketNumber;
    public String code;
    public String barcode;
    public int playCount;
    public String totalAmount;
    public String paperWidth;
    public Map<String, String> lotteryLabels;
    public List<Bet> plays = new ArrayList<Bet>();
    public String printerAddress;

    /**
     * Parsing stops at the first missing or mistyped key. The exception is logged and passed on,
     * so no half-built ticket is printed.
     */
    public SaleTicket(JSONObject response) throws JSONException {
        try {
            // All fields sit under the "data" key. getString, getInt and getDouble throw
            // JSONException when a key is missing or its value cannot be converted.
            JSONObject data = response.getJSONObject("data");

            date = data.getString("fecha");
            ticketNumber = data.getString("ticket");
            code         = data.getString("codigo");
            barcode      = data.getString("barcode");
            playCount      = data.getInt("tjugadas");

            // The total is kept as formatted text, so the print code only has to put "$" in front
            // of it.
            totalAmount    = StringUtils2.formatTwoDecimals(data.getDouble("tmonto"));

            lotteryLabels = new HashMap<String, String>();

            JSONArray plArray = data.getJSONArray("jugadas");

            // Plays keep the order of the "jugadas" array, and that is the order in which their
            // rows are printed.
            for(int i = 0; i < plArray.length(); i++) {
                JSONObject ply = plArray.getJSONObject(i);

                Bet pl = new Bet(ply.getString("numero"), ply.getString("loteria"),
                        ply.getString("valor"), ply.getString("jugstr"));

                plays.add(pl);
            }

            // A play may name several lotteries as a comma-separated list, so "1,4" yields the ids
            // "1" and "4". The map is keyed by lottery code, so a lottery shared by several plays
            // appears once in the legend; a repeated put only rewrites the same entry.
            for(Bet pl : plays) {

                String[] lotteryIds = pl.getLotteries().split(",");

                for(int i=0; i < lotteryIds.length; i++) {
                    lotteryLabels.put(LotteryRegistry.getLottery(lotteryIds[i]).getCode(),
                            LotteryRegistry.getLottery(lotteryIds[i]).getCode() + " -> " +
                            LotteryRegistry.getLottery(lotteryIds[i]).getDisplayName());
                }
            }

            // Both values are read once here. printTotals uses this captured width, while
            // printColumnHeader and printPlays read App.getPaperWidth() when they run.
            printerAddress = App.getPrinter();
            paperWidth = App.getPaperWidth();

        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
            throw ex;
        }
    }

    /**
     * Selects the code page before any text is sent, then prints the name, the slogan, the
     * optional phone and seller lines, the date, and the ticket number with its code. The phone
     * line needs Company.getUseVentel() below 2, and on an emulator a blank line comes before it.
     * The seller line needs Company.showSeller(), and unlike the prize receipts this header does
     * not reload Seller.
     */
    private void printHeader() {

        PrinterManager.selectCodePage();
        PrinterManager.feedLine();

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

            if (DeviceInfo.isEmulator()) {
                PrinterManager.feedLine();
            }

            PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_tel)
                    + ": " + Company.getPhone()));
        }

        if(Company.showSeller()) {
            PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_vendedor)
                    + ": " + Seller.getName()));
        }

        PrinterManager.alignLeft();
        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_fecha) + ": " + date));
        PrinterManager.feedLine();

        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_ticket)
                + ": " + ticketNumber + " - Cod: " + code));
        PrinterManager.feedLine();

        PrinterManager.alignCenter();

        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.tickete_venta_loteria)));

      }

    private void printColumnHeader() {
        PrinterManager.boldOff();

        PrinterManager.alignLeft();

        // The titles are padded to 8, 12, 15 and 10 characters, which with the three separating
        // spaces makes 48. In the narrow layout, 2, 9, 10 and 7 make 31.
        if("80mm".equals(App.getPaperWidth())) {
            PrinterManager.printLine(String.format("%-8s %-12s %-15s %10s",
                "PR", Strings.getStringById(R.string.str_numeros),
                Strings.getStringById(R.string.str_loterias),
                Strings.getStringById(R.string.str_valor)));

            PrinterManager.printLine(String.format("%s", "------------------------------------------------"));
        } else {
            PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s",
                "PR", Strings.getStringById(R.string.str_numeros),
                Strings.getStringById(R.string.str_loterias),
                Strings.getStringById(R.string.str_valor)));

            PrinterManager.printLine(String.format("%s", "-------------------------------"));
        }
    }

    private void printLotteryLegend() {
        PrinterManager.boldOff();

        PrinterManager.alignLeft();

        // A HashMap gives no fixed iteration order, so the legend lines need not follow the order
        // of the plays.
        Iterator it = lotteryLabels.values().iterator();

        while (it.hasNext()) {
            PrinterManager.printLine(String.format("%s", it.next()));

        }
    }

    public void printTotals() {
        PrinterManager.alignLeft();
        PrinterManager.boldOff();

        // play count is left-padded with zeros to three digits
        String strPlayCount = String.valueOf(playCount);
        if("80mm".equals(paperWidth)) {
            PrinterManager.printLine(String.format("%s", "------------------------------------------------"));
            PrinterManager.boldOn();
            // With playCount 7, "000".substring(1) is "00", giving "007"; with 42 it gives "042".
            // The total follows "$", right-aligned in 10 columns.
            PrinterManager.printLine(String.format("%-20s %-16s %10s",
                    Strings.getStringById(R.string.str_total) + ":",
                    "000".substring(strPlayCount.length()) + strPlayCount,
                    "$" + totalAmount));
        } else {
            PrinterManager.printLine(String.format("%s", "-------------------------------"));
            PrinterManager.boldOn();
            PrinterManager.printLine(String.format("%-12s %-10s %7s",
                    Strings.getStringById(R.string.str_total) + ":",
                    "000".substring(strPlayCount.length()) + strPlayCount,
                    "$" + totalAmount));
        }

        PrinterManager.feedLine();
    }

    public void printPlays(){
        PrinterManager.boldOn();
        PrinterManager.alignLeft();

        for (Bet pl : plays) {
            if("80mm".equals(App.getPaperWidth())) {
                // Each play row uses the same widths as its column header, so values sit under
                // their titles. String.format pads but never truncates, so a longer value pushes
                // the rest of the row to the right.
                PrinterManager.printLine(String.format("%-8s %-12s %-13s %12s",
                        pl.getJugstr(),
                        pl.getLabel(),
                        pl.getLotteryName(),
                        "$" + pl.getAmount()));
            } else {
                PrinterManager.printLine(String.format("%-2s %-9s %-10s %7s",
                        pl.getJugstr(),
                        pl.getLabel(),
                        pl.getLotteryName(),
                        "$" + pl.getAmount()));
            }
        }
    }

    public void printFooter() {

        PrinterManager.boldOff();
        PrinterManager.alignCenter();

        // Each of the three footer lines prints only when it is not empty, so unused lines leave
        // no blank gap.
        if(!Company.getTicketFooter1().isEmpty()) {
            PrinterManager.printLine(String.format("%s", Company.getTicketFooter1()));
        }

        if(!Company.getTicketFooter2().isEmpty()) {
            PrinterManager.printLine(String.format("%s", Company.getTicketFooter2()));
        }

        if(!Company.getTicketFooter3().isEmpty()) {
            PrinterManager.printLine(String.format("%s", Company.getTicketFooter3()));
        }
    }

    public void print() {
        if(DeviceInfo.isEmulator()) {
            PrinterManager.isConnected();
        }

        PrinterManager.initialize();

        printHeader();
        printLotteryLegend();

        PrinterManager.feedLine();

        printColumnHeader();
        printPlays();
        printTotals();
        printFooter();
        printBarcode();

        PrinterManager.feedLine();
        PrinterManager.feedLine();

        PrinterManager.feedAndCut();
    }

    public void printBarcode() {
        // The barcode string from the response is printed as a QR code.
        PrinterManager.printQrCode(barcode);
    }
}
