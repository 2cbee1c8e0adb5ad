/*
 * Holds PaymentDebt items in a shared static list. init must run before any other call, since
 * items starts null. A second init drops old entries, while clear empties the existing list.
 */
package app.store;

import app.model.entry.PaymentDebt;

import java.util.ArrayList;
import java.util.List;

public class PaymentDebtStore {
    public static List<PaymentDebt> items;

    public static PaymentDebt get(int index) {
        return items.get(index);
    }

    public static void init() {
        items = new ArrayList<>();
    }

    public static void add(PaymentDebt item) {
        items.add(item);
    }

    public static void clear() {
        items.clear();
    }

    public static int size() {
        return items.size();
    }
}
