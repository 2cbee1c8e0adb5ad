/*
 * Holds the bets of the ticket being built and the bet-type combinations loaded from the server,
 * both in static fields shared by the whole app. initBets must run before any bet method, because
 * bets stays null until then. initBets and clearBets each also give MainScreen.ticketUuid a fresh
 * id, so every new bet list gets its own ticket identifier. loadCombinations fills the
 * code-to-Combination map that the label and enabled lookups read, and the other methods count,
 * search, remove and total the current bets.
 */
package app.lottery.combinations;

import app.avatar.MainScreen;
import app.lottery.client.model.entity.Bet;
import app.lottery.client.model.entity.Combination;
import app.util.LogUtils;
import app.util.StringUtils2;
import app.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BetRegistry {

    public static final String CODE_QN = "QN";
    public static final String CODE_PL = "PL";
    public static final String CODE_SP = "SP";
    public static final String CODE_TR = "TR";
    public static final String CODE_CS = "CS";
    public static final String CODE_CB = "CB";
    public static final String CODE_PS = "PS";
    public static final String CODE_PB = "PB";
    public static final String CODE_3F = "3F";
    public static final String CODE_3B = "3B";
    public static final String CODE_4F = "4F";
    public static final String CODE_4B = "4B";
    public static final String CODE_BO = "BO";
    public static final String CODE_MA = "MA";
    public static final String CODE_L3 = "L3";
    public static final String CODE_L4 = "L4";
    public static final String CODE_L5 = "L5";
    public static final String CODE_L6 = "L6";

    /**
     * Keyed by the "c" code. LinkedHashMap keeps the order of the server array, and a repeated
     * code replaces the value but keeps its first position.
     */
    public static HashMap<String, Combination> combinations = new LinkedHashMap<>();

    public static ArrayList<Bet> bets;

    /**
     * Returns null for an index at or past the end; a negative index still reaches ArrayList.get
     * and throws.
     */
    public static Bet getBet(int index) {
        if (bets.size() > index) {
            return bets.get(index);
        }
        return null;
    }

    /**
     * betCode must be a key loaded by loadCombinations; for an absent code get returns null and
     * the getLabel call throws, and the same holds for isCombinationEnabled.
     */
    public static String getCombinationLabel(String betCode) {
        return combinations.get(betCode).getLabel();
    }

    /**
     * Empties the existing list in place, so a caller still holding the list from getBets sees it
     * empty, unlike initBets, which swaps in a new list.
     */
    public static void clearBets() {
        bets.clear();
        MainScreen.ticketUuid = TimeUtils.generateUniqueId();
    }

    public static void addBet(Bet bet) {
        bets.add(bet);
    }

    /* combinaciones */

    public static void loadCombinations(JSONObject json) {
        LogUtils.logTrace("initCombinaciones");
        // The map is replaced before parsing, so if one entry fails, the entries read before it
        // stay and the later ones are lost.
        combinations = new LinkedHashMap<>();

        try {
            JSONArray comb = json.getJSONArray("combinaciones");
            for (int i = 0; i < comb.length(); i++) {
                JSONObject obj = comb.getJSONObject(i);
                LogUtils.logTrace(obj.toString());
                combinations.put(obj.getString("c"),
                        new Combination(
                                obj.getString("c"),
                                obj.getString("a"),
                                obj.getString("n"),
                                obj.getInt("e")
                        )
                );
            }
        } catch (JSONException ex) {
            LogUtils.logJsonException(ex);
        }
    }

    /**
     * Counts unique lottery values with a list and equals; for example, bets on lotteries A, B and
     * A give 2.
     */
    public static int countDistinctLotteries() {
        ArrayList<String> countLoteria = new ArrayList<>();
        for (Bet apuesta : bets) {
            String loteria = apuesta.getLottery();
            if (!countLoteria.contains(loteria)) {
                countLoteria.add(loteria);
            }
        }
        return countLoteria.size();
    }

    /**
     * Returns the first bet with the same lottery, number and bet type, whatever its value, or
     * null when none matches.
     */
    public static Bet findEquivalentBet(Bet apuesta) {
        for (Bet equivBet : bets) {
            if (equivBet.getLottery().equals(apuesta.getLottery())
                    && equivBet.getNumber().equals(apuesta.getNumber())
                    && equivBet.getBetType().equals(apuesta.getBetType())) {
                return equivBet;
            }
        }
        return null;
    }

    public static void removeBet(int index) {
        bets.remove(index);
    }

    public static boolean isCombinationEnabled(String betCode) {
        return combinations.get(betCode).isEnabled();
    }

    /**
     * Returns the live list, not a copy, so changes made through it change the registry.
     */
    public static ArrayList<Bet> getBets() {
        return bets;
    }

    /**
     * Replaces the list rather than clearing it, so a list obtained earlier from getBets keeps its
     * bets.
     */
    public static void initBets() {
        bets = new ArrayList<>();
        MainScreen.ticketUuid = TimeUtils.generateUniqueId();
    }

    public static int getBetCount() {
        return bets.size();
    }

    /**
     * Sums getValorAmount as doubles before formatting; for example, amounts 1.5 and 2.25 give
     * 3.75, which is then passed to formatTwoDecimals.
     */
    public static String getTotalValue() {
        double betsTotal = 0;
        for (Bet bet : bets) {
            betsTotal += bet.getValorAmount();
        }
        return StringUtils2.formatTwoDecimals(betsTotal);
    }

}
