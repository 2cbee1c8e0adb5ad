/*
 * Holds one lottery's name and its four amounts as text. ReportPrinter.printLotteries prints the
 * name in bold and each amount right-aligned, unchanged, so the values must already be formatted
 * for display.
 */
package app.model.entry;

/**
 * One lottery of a sales summary (resumen_loterias).
 */
public class LotteryResumeEntry {
    public String lottery;
    public String sales;
    public String commission;
    public String prizes;
    public String balance;

    public LotteryResumeEntry(String lottery, String sales, String commission, String prizes, String balance) {
        this.lottery = lottery;
        this.sales = sales;
        this.commission = commission;
        this.prizes = prizes;
        this.balance = balance;
    }

    public String getLottery() {
        return lottery;
    }

    public String getSales() {
        return sales;
    }

    public String getCommission() {
        return commission;
    }

    public String getPrizes() {
        return prizes;
    }

    public String getBalance() {
        return balance;
    }
}
