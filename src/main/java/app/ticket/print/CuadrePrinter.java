/*
 * Prints the shared DailySummary state through PrinterManager. It reuses ReportPrinter's package
 * helpers for the header, amount lines and lottery and day blocks, so the two reports share one
 * layout. The blocks come from LotteryResumeStore and DailySalesStore and the payment lines from
 * PrizePaymentStore, so those stores must hold the same screen's data as DailySummary.
 */
package app.ticket.print;

import com.fmlottery.app.R;

import app.core.Strings;
import app.model.entry.PrizePaymentEntry;
import app.report.DailySummary;
import app.store.PrizePaymentStore;

/**
 * Prints the daily closing (CuadreFragment) or the balance (HomeFragment) last shown, in the order
 * of the screen: the company, the date and the seller, the lotteries (the balance has none), the
 * amounts of DailySummary whose has_* flags show them, the prize payments, then the days. Nothing
 * is printed before one of them has been shown.
 */
public class CuadrePrinter {

    public void print() {
        // The date doubles as the shown flag. Until a screen fills it, nothing is sent, not even
        // the printer reset.
        if (DailySummary.date == null) {
            return;
        }

        // Resets the printer first so styles left on by an earlier print don't carry into this
        // one.
        PrinterManager.initialize();

        ReportPrinter.printHeader(DailySummary.date);

        PrinterManager.alignLeft();
        ReportPrinter.printLotteries();

        if (DailySummary.hasRecharges) {
            ReportPrinter.printAmount(R.string.str_recargas, DailySummary.rechargesTotal);
        }
        ReportPrinter.printAmount(R.string.str_ventas, DailySummary.sales);
        ReportPrinter.printAmount(R.string.str_premios, DailySummary.prizes);
        ReportPrinter.printAmount(R.string.str_resultado, DailySummary.result);
        if (DailySummary.hasSalesCommission) {
            ReportPrinter.printAmount(R.string.cuadre_comision_ventas, DailySummary.salesCommission);
        }
        if (DailySummary.hasRechargeCommission) {
            ReportPrinter.printAmount(R.string.cuadre_comision_recargas, DailySummary.rechargeCommission);
        }
        if (DailySummary.hasPrizePayments) {
            ReportPrinter.printAmount(R.string.str_pagos_premios, DailySummary.prizePayments);
        }
        if (DailySummary.hasLoans) {
            ReportPrinter.printAmount(R.string.str_prestamos, DailySummary.loans);
        }
        ReportPrinter.printAmount(R.string.str_deuda_anterior, DailySummary.previousDebt);
        ReportPrinter.printAmount(R.string.str_subtotal, DailySummary.subtotal);
        if (DailySummary.hasDebtPayments) {
            ReportPrinter.printAmount(R.string.pagos_deudas, DailySummary.debtPayments);
        }
        // Only the balance line is bold. boldOff follows at once so the commission line prints
        // normally.
        PrinterManager.boldOn();
        ReportPrinter.printAmount(R.string.str_balance, DailySummary.balance);
        PrinterManager.boldOff();
        // Only the commission gets a "$" added here; every other amount prints as DailySummary
        // stores it.
        ReportPrinter.printAmount(R.string.str_comision_total, "$" + DailySummary.commission);
        PrinterManager.feedLine();

        // The prize payments of the day, under their title, as on the screen.
        if (PrizePaymentStore.items != null && PrizePaymentStore.size() > 0) {
            PrinterManager.boldOn();
            PrinterManager.printLine(String.format("%s", Strings.getStringById(R.string.str_pagos_premios)));
            PrinterManager.boldOff();
            for (int i = 0; i < PrizePaymentStore.size(); i++) {
                PrizePaymentEntry entry = PrizePaymentStore.get(i);
                // The date is left-aligned in 18 columns and the amount right-aligned in 12.
                // Longer values aren't cut; they make the line wider.
                PrinterManager.printLine(String.format("%-18s %12s", entry.getDate(), entry.getAmount()));
            }
            PrinterManager.feedLine();
        }

        ReportPrinter.printDays();

        // Three blank lines leave space under the last block before the cut. With WifiPrinter, the
        // cut is also what sends the buffered ticket.
        PrinterManager.feedLine();
        PrinterManager.feedLine();
        PrinterManager.feedLine();

        PrinterManager.feedAndCut();
    }
}
