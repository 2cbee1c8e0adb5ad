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
 * Prints the sales report last shown by ReportFragment: the totals of SalesSummary, then the
 * lotteries and the days of the period, in "%18s %12s" lines as on the screen.
 */
public class ReportPrinter {

    public void print() {
        PrinterManager.resumePrinter();

        PrinterManager.flush();
        PrinterManager.pollPrinter();
        PrinterManager.startPrinter();
        PrinterManager.printLine(String.format("%s", Company.getName()));

        PrinterManager.finishPrinter();
        PrinterManager.flush();
        PrinterManager.initPrinter();
        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_reportes)));
        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_vendedor) + ": " + Seller.getName()));
        PrinterManager.printLine(String.format("%s", SalesSummary.date));

        PrinterManager.connectPrinter();
        PrinterManager.openPrinter();

        if (SalesSummary.hasRecharges) {
            PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(R.string.str_recargas) + ":", SalesSummary.rechargesTotal));
        }
        PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(R.string.str_ventas) + ":", SalesSummary.sales));
        PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(R.string.str_premios) + ":", SalesSummary.prizes));
        PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(R.string.str_comision) + ":", SalesSummary.commission));
        if (SalesSummary.hasRecharges) {
            PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(R.string.cuadre_comision_recargas) + ":", SalesSummary.rechargeCommission));
        }
        PrinterManager.pollPrinter();
        PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(R.string.str_balance) + ":", SalesSummary.result));
        PrinterManager.initPrinter();

        PrinterManager.connectPrinter();
        for (int i = 0; i < LotteryResumeStore.size(); i++) {
            LotteryResumeEntry entry = LotteryResumeStore.get(i);
            PrinterManager.printLine(String.format("%s", entry.getLottery()));
            PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(R.string.str_ventas) + ":", entry.getSales()));
            PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(R.string.str_premios) + ":", entry.getPrizes()));
            PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(R.string.str_balance) + ":", entry.getBalance()));
        }

        PrinterManager.connectPrinter();
        for (int i = 0; i < DailySalesStore.size(); i++) {
            DailySalesEntry entry = DailySalesStore.get(i);
            PrinterManager.printLine(String.format("%-10s %6s %6s %6s", entry.getDate(), entry.getSales(), entry.getPrizes(), entry.getBalance()));
        }

        PrinterManager.connectPrinter();
        PrinterManager.connectPrinter();
        PrinterManager.connectPrinter();

        PrinterManager.disconnectPrinter();
    }
}
