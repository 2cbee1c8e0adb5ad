/*
 * Holds PrizePaymentEntry items in a shared static list that is null until init runs. It has no
 * clear method, so calling init again is what empties it.
 */
package app.store;

import app.model.entry.PrizePaymentEntry;

import java.util.ArrayList;
import java.util.List;

public class PrizePaymentStore {
    public static List<PrizePaymentEntry> items;

    public static PrizePaymentEntry get(int index) {
        return items.get(index);
    }

    public static void init() {
        items = new ArrayList<>();
    }

    public static void add(PrizePaymentEntry item) {
        items.add(item);
    }

    public static int size() {
        return items.size();
    }
}
