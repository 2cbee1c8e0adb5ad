/*
 * Holds a date and an amount as text. CuadrePrinter prints each entry as one line: the date
 * left-aligned in 18 columns, the amount right-aligned in 12.
 */
package app.model.entry;

/**
 * A prize payment of the daily closing (pagos_premios_list).
 */
public class PrizePaymentEntry {
    public String date;
    public String amount;

    public PrizePaymentEntry(String date, String amount) {
        this.date = date;
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }
}
