/*
 * Holds WinningTicket items in a shared static list that is null until init runs. getItems returns
 * the live list, so changes made through it appear in the store.
 */
package app.store;

import app.model.entry.WinningTicket;

import java.util.ArrayList;
import java.util.List;

public class WinningTicketStore {
    public static List<WinningTicket> items;

    public static List<WinningTicket> getItems() {
        return items;
    }

    public static void add(WinningTicket ticket) {
        items.add(ticket);
    }

    public static WinningTicket get(int index) {
        return items.get(index);
    }

    public static void init() {
        items = new ArrayList<>();
    }

    public static void clear() {
        items.clear();
    }

    public static int size() {
        return items.size();
    }
}
