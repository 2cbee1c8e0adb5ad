/*
 * Holds ClosingEntry items in one static list shared across the app. init must run first, since
 * items is null until then. A later init replaces the list and drops earlier entries, while clear
 * empties the same list.
 */
package app.store;

import app.model.entry.ClosingEntry;

import java.util.ArrayList;
import java.util.List;

public class ClosingStore {
    public static List<ClosingEntry> items;

    public static ClosingEntry get(int position) {
        return items.get(position);
    }

    public static void init() {
        items = new ArrayList<>();
    }

    public static void add(ClosingEntry entry) {
        items.add(entry);
    }

    public static void clear() {
        items.clear();
    }

    public static int size() {
        return items.size();
    }
}
