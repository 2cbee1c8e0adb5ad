package app.ticket.print;

import com.fmlottery.app.R;

import app.core.Strings;
import app.model.Company;
import app.model.Seller;
import app.model.entry.DailySalesEntry;
import app.model.entry.LotteryResumeEntry;
import app.model.entry.PrizePaymentEntry;
import app.report.DailySummary;
import app.store.DailySalesStore;
import app.store.LotteryResumeStore;
import app.store.PrizePaymentStore;

/**
 * Prints the daily closing (or the balance) last shown: the amounts of DailySummary that its
 * flags show, then the lotteries, the prize payments and the days, as on the screen.
 */
public class CuadrePrinter {

    public void print() {
        PrinterManager.resumePrinter();

        PrinterManager.flush();
        PrinterManager.pollPrinter();
        PrinterManager.startPrinter();
        PrinterManager.printLine(String.format("%s", Company.getName()));

        PrinterManager.finishPrinter();
        PrinterManager.flush();
        PrinterManager.initPrinter();
        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_cuadre)));
        PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_vendedor) + ": " + Seller.getName()));
        PrinterManager.printLine(String.format("%s", DailySummary.date));

        PrinterManager.connectPrinter();
        PrinterManager.openPrinter();

        if (DailySummary.hasRecharges) {
            printAmount(R.string.str_recargas, DailySummary.rechargesTotal);
        }
        printAmount(R.string.str_ventas, DailySummary.sales);
        printAmount(R.string.str_premios, DailySummary.prizes);
        if (DailySummary.hasSalesCommission) {
            printAmount(R.string.cuadre_comision_ventas, DailySummary.salesCommission);
        }
        if (DailySummary.hasRechargeCommission) {
            printAmount(R.string.cuadre_comision_recargas, DailySummary.rechargeCommission);
        }
        printAmount(R.string.str_balance, DailySummary.result);
        if (DailySummary.hasPrizePayments) {
            printAmount(R.string.str_premiados, DailySummary.prizePayments);
        }
        if (DailySummary.hasDebtPayments) {
            printAmount(R.string.pagos_deudas, DailySummary.debtPayments);
        }
        PrinterManager.pollPrinter();
        printAmount(R.string.str_total, DailySummary.balance);
        PrinterManager.initPrinter();

        PrinterManager.connectPrinter();
        for (int i = 0; LotteryResumeStore.items != null && i < LotteryResumeStore.size(); i++) {
            LotteryResumeEntry entry = LotteryResumeStore.get(i);
            PrinterManager.printLine(String.format("%-12s %8s %9s", entry.getLottery(), entry.getSales(), entry.getBalance()));
        }

        PrinterManager.connectPrinter();
        for (int i = 0; i < PrizePaymentStore.size(); i++) {
            PrizePaymentEntry entry = PrizePaymentStore.get(i);
            PrinterManager.printLine(String.format("%-18s %12s", entry.getDate(), entry.getAmount()));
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

    private void printAmount(int label, String value) {
        PrinterManager.printLine(String.format("%18s %12s", Strings.getStringById(label) + ":", value));
    }
}
