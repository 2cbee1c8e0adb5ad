/*
 * Prints the shared SalesSummary state through PrinterManager and holds the static helpers for the
 * header, amount lines and blocks. CuadrePrinter and TicketPrintJob use those helpers too, so a
 * change to one changes every report. The lottery and day blocks are read from LotteryResumeStore
 * and DailySalesStore rather than from SalesSummary, so those stores must hold the same report.
 */
package app.ticket.print;

import com.fmlottery.app.R;

import app.core.Strings;
import app.model.Company;
import app.model.Seller;
import app.model.entry.DailySalesEntry;
import app.model.entry.LotteryResumeEntry;
import app.report.SalesSummary;
import app.store.DailySalesStore;
import app.store.LotteryResumeStore;

/**
 * Prints the sales report last shown by ReportFragment, in the order of the screen: the company,
 * the period and the seller, the lotteries, the totals of SalesSummary, then the days. Amounts are
 * "%18s %12s" lines; with no recharges the recharge lines are left out and the sales commission is
 * labelled "Comisión", as on the screen. Nothing is printed before a report has been shown.
 */
public class ReportPrinter {

    public void print() {
        // A null date means no report has been shown yet, and the method returns before even
        // resetting the printer.
        if (SalesSummary.date == null) {
            return;
        }

        PrinterManager.initialize();

        printHeader(SalesSummary.date);

        PrinterManager.alignLeft();
        printLotteries();

        if (SalesSummary.hasRecharges) {
            printAmount(R.string.str_recargas, SalesSummary.rechargesTotal);
        }
        printAmount(R.string.str_ventas, SalesSummary.sales);
        printAmount(R.string.str_premios, SalesSummary.prizes);
        printAmount(R.string.str_resultado, SalesSummary.result);
        // The same hasRecharges test that decides the recharge line also decides how many
        // commission lines follow: two with recharges, one without.
        if (SalesSummary.hasRecharges) {
            printAmount(R.string.cuadre_comision_ventas, SalesSummary.commission);
            printAmount(R.string.cuadre_comision_recargas, SalesSummary.rechargeCommission);
        } else {
            printAmount(R.string.str_comision, SalesSummary.commission);
        }
        PrinterManager.boldOn();
        // The total commission is the only bold amount and the only one given a "$" here.
        printAmount(R.string.str_comision_total, "$" + SalesSummary.totalCommission);
        PrinterManager.boldOff();
        PrinterManager.feedLine();

        printDays();

        PrinterManager.feedLine();
        PrinterManager.feedLine();
        PrinterManager.feedLine();

        PrinterManager.feedAndCut();
    }

    /**
     * The top of the screen: company name (bold, double size), slogan, date and seller, centred.
     */
    static void printHeader(String date) {
        // Centring and bold are set before double size, so the name prints large, bold and
        // centred. doubleSizeOff and boldOff then return the later header lines to normal text.
        PrinterManager.alignCenter();
        PrinterManager.boldOn();
        PrinterManager.doubleSizeOn();
        PrinterManager.printLine(String.format("%s", Company.getName()));

        PrinterManager.doubleSizeOff();
        PrinterManager.alignCenter();
        PrinterManager.boldOff();
        PrinterManager.printLine(String.format("%s", Company.getSlogan()));
        PrinterManager.printLine(String.format("%s", date));
        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_vendedor)
                + ": " + Seller.getName()));
        // The header leaves centring on, which is why every caller sets left alignment afterwards.
        PrinterManager.feedLine();
    }

    static void printAmount(int label, String value) {
        // The colon is added before padding, so it sits inside the 18 right-aligned columns. A
        // 7-character label with its colon gets 11 spaces, then a space and the value
        // right-aligned in 12, making 31 columns. Longer strings widen the line rather than being
        // cut.
        PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(label) + ":", value));
    }

    /**
     * One block a lottery (resumen_loterias): its name in bold, then its sales, commission, prizes
     * and balance.
     */
    static void printLotteries() {
        // The null test sits in the loop condition and is checked on every pass, so a missing list
        // prints nothing instead of failing on size().
        for (int i = 0; LotteryResumeStore.items != null && i < LotteryResumeStore.size(); i++) {
            LotteryResumeEntry entry = LotteryResumeStore.get(i);
            PrinterManager.boldOn();
            PrinterManager.printLine(String.format("%s", entry.getLottery()));
            PrinterManager.boldOff();
            printAmount(R.string.str_ventas, entry.getSales());
            printAmount(R.string.str_comision, entry.getCommission());
            printAmount(R.string.str_premios, entry.getPrizes());
            printAmount(R.string.str_balance, entry.getBalance());
            PrinterManager.feedLine();
        }
    }

    /**
     * One block a day (resumen_dias): its date in bold, then its sales, prizes and balance.
     */
    static void printDays() {
        // Uses the same guard as printLotteries; the days print in the store's index order,
        // starting from 0.
        for (int i = 0; DailySalesStore.items != null && i < DailySalesStore.size(); i++) {
            DailySalesEntry entry = DailySalesStore.get(i);
            PrinterManager.boldOn();
            PrinterManager.printLine(String.format("%s", entry.getDate()));
            PrinterManager.boldOff();
            printAmount(R.string.str_ventas, entry.getSales());
            printAmount(R.string.str_premios, entry.getPrizes());
            printAmount(R.string.str_balance, entry.getBalance());
            PrinterManager.feedLine();
        }
    }
}
