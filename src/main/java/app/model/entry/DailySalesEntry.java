/*
 * Holds one day's date, sales, prizes and balance as text. ReportPrinter.printDays prints each
 * field unchanged, so the values must already be formatted for display.
 */
package app.model.entry;

/**
 * One day of a sales summary (resumen_dias).
 */
public class DailySalesEntry {
    public String date;
    public String sales;
    public String prizes;
    public String balance;

    public DailySalesEntry(String date, String sales, String prizes, String balance) {
        this.date = date;
        this.sales = sales;
        this.prizes = prizes;
        this.balance = balance;
    }

    public String getDate() {
        return date;
    }

    public String getSales() {
        return sales;
    }

    public String getPrizes() {
        return prizes;
    }

    public String getBalance() {
        return balance;
    }
}
