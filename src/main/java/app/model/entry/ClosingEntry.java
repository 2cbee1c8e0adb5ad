/*
 * Adds nothing to DailySalesEntry; it only gives the daily closing's rows their own type.
 */
package app.model.entry;

/**
 * The daily closing's entry, as ClosingStore names it: one day of a sales summary.
 */
public class ClosingEntry extends DailySalesEntry {

    public ClosingEntry(String date, String sales, String prizes, String balance) {
        super(date, sales, prizes, balance);
    }
}
