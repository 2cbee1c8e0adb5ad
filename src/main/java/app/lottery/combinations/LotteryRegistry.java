/*
 * Keeps the known lotteries in a static map keyed by id. loadLotteries fills it in bulk and
 * updateLottery changes it one entry at a time, both from server JSON. Lookups go by id through
 * the map or by short code through a linear scan. The parse helpers turn space-separated codes
 * typed by the user into Lottery objects or a comma-joined id string, and codes with no match are
 * dropped rather than reported.
 */
package app.lottery.combinations;

import app.lottery.client.model.entity.Lottery;
import app.util.LogUtils;
import app.util.StringUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryRegistry {

    public static final String DOMINICANA = "dominicana";
    public static final String CASH3 = "cash3";
    public static final String PLAY4 = "play4";
    public static final String BORLETTE = "borlette";
    public static final String AMERICANA = "americana";
    public static final String ARUBA = "aruba";
    public static final String PANAMA = "panama";

    /**
     * LinkedHashMap keeps server order, so getAllLotteries and getOpenLotteries return lotteries
     * in that order.
     */
    public static HashMap<String, Lottery> lotteries = new LinkedHashMap<>();

    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    public static List<Lottery> getAllLotteries() {
        List<Lottery> lotteriesList = new ArrayList<>();
        for (Lottery loteria : lotteries.values()) {
            lotteriesList.add(loteria);
        }
        return lotteriesList;
    }

    public static void loadLotteries(JSONObject json) {
        // The map is replaced before parsing, and entries are read from data.loterias. A bad entry
        // stops the loop, and only the lotteries read before it remain.
        lotteries = new LinkedHashMap<>();

        try {
            JSONArray lotes = json.getJSONObject("data").getJSONArray("loterias");
            for (int i = 0; i < lotes.length(); i++) {
                JSONObject obj = lotes.getJSONObject(i);
                lotteries.put(obj.getString("id"),
                        new Lottery(
                                obj.getString("id"),
                                obj.getString("formato"),
                                obj.getString("abreviado"),
                                obj.getString("nombre"),
                                obj.getString("apertura"),
                                obj.getString("cierre"),
                                obj.getInt("estatus")));
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    public static boolean hasLottery(String loteriaId) {
        return lotteries.containsKey(loteriaId);
    }

    public static Lottery getLottery(String loteriaId) {
        return lotteries.get(loteriaId);
    }

    /**
     * Filters by Lottery.isOpen at call time and keeps map order.
     */
    public static List<Lottery> getOpenLotteries() {
        List<Lottery> openLotteries = new ArrayList<>();
        for (Lottery loteria : lotteries.values()) {
            if (loteria.isOpen()) {
                openLotteries.add(loteria);
            }
        }
        return openLotteries;
    }

    /**
     * Inserts or replaces one lottery by id; a replaced id keeps its place in the map order, and a
     * new id goes last. If a field is missing, the exception comes before put, so the map is left
     * unchanged.
     */
    public static void updateLottery(JSONObject json) {
        LogUtils.logTrace("Loterias.touch(): " + json.toString());
        try {
            lotteries.put(json.getString("id"),
                    new Lottery(json.getString("id"),
                            json.getString("formato"),
                            json.getString("abreviado"),
                            json.getString("nombre"),
                            json.getString("apertura"),
                            json.getString("cierre"),
                            json.getInt("estatus")));
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    /**
     * Uses only the first word of the input; for example, "AB 12 5" looks up code "AB".
     */
    public static Lottery findLotteryByInput(String input) {
        String[] words = StringUtils2.splitBySpace(input);
        if (words.length == 0) {
            return null;
        }
        // check loteria
        return LotteryRegistry.findLotteryByCode(words[0]);
    }

    /**
     * Linear scan matching getCode exactly and case-sensitively; if two lotteries share a code,
     * the first in map order wins.
     */
    public static Lottery findLotteryByCode(String loteria) {
        for (Lottery lot : lotteries.values()) {
            if (lot.getCode().equals(loteria)) {
                return lot;
            }
        }
        return null;
    }

    /**
     * Splits on single spaces and looks up each token; codes without a match are skipped, and the
     * rest keep their input order.
     */
    public static List<Lottery> parseLotteries(String lotList) {
        List<Lottery> lotteryList = new ArrayList<>();
        String[] lots = lotList.split(" ");
        for (int i = 0; i < lots.length; i++) {
            Lottery loteria = LotteryRegistry.findLotteryByCode(lots[i]);
            if (loteria != null) {
                lotteryList.add(loteria);
            }
        }
        return lotteryList;
    }

    public static String toLotteryIds(String codes) {
        String[] lots = codes.split(" ");
        // String.split drops trailing empty strings, so only input made of spaces alone yields
        // zero tokens and returns null here.
        if (lots.length == 0) {
            return null;
        }
        List<String> loteriasLst = new ArrayList<>();
        for (int i = 0; i < lots.length; i++) {
            Lottery loteria = LotteryRegistry.findLotteryByCode(lots[i]);
            if (loteria != null) {
                loteriasLst.add(loteria.getId());
            }
        }
        // For example, codes "AB CD" where only AB is known give AB's id alone; the ids are joined
        // with commas through StringUtils2.join.
        return StringUtils2.join(loteriasLst, ",");
    }

}
