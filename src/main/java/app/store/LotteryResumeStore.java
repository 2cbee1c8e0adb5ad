/*
 * Holds LotteryResumeEntry items in a shared static list that is null until init runs. With no
 * clear method, calling init is the way to empty it, by replacing the list.
 */
package app.store;

import app.model.entry.LotteryResumeEntry;

import java.util.ArrayList;
import java.util.List;

public class LotteryResumeStore {
    public static List<LotteryResumeEntry> items;

    public static LotteryResumeEntry get(int position) {
        return items.get(position);
    }

    public static void init() {
        items = new ArrayList<>();
    }

    public static void add(LotteryResumeEntry item) {
        items.add(item);
    }

    public static int size() {
        return items.size();
    }
}
