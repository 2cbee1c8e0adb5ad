package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data file plus everything the requests stored, all in memory. Not thread safe by itself:
 * LotteryServer runs every request while holding this object's monitor.
 */
final class Store {

    /** A request that must be refused: its message becomes the reply's msg. */
    static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;

        Refusal(String msg) {
            super(msg);
        }
    }

    final File dataFile;
    final JSONObject data;
    final JSONObject company;
    final List<JSONObject> sellers = new ArrayList<>();
    final List<JSONObject> lotteries = new ArrayList<>();
    final JSONArray combinations;
    final ZoneId zone;
    volatile Clock clock = Clock.systemUTC();
    final Random random = new Random();

    // State written by the requests.
    final Set<String> terminals = new LinkedHashSet<>();                  // registered serials
    final Map<String, String> serialSellers = new HashMap<>();            // serial -> seller id
    final Map<String, Map<String, Object>> terminalConfig = new HashMap<>();
    final Map<String, Map<String, String>> sellerSettings = new HashMap<>();
    final Map<String, Map<String, String>> contacts = new HashMap<>();    // seller -> id -> name
    final List<JSONObject> tickets = new ArrayList<>();
    final List<JSONObject> notifications = new ArrayList<>();
    final Map<String, JSONObject> lastRequests = new HashMap<>();
    final List<JSONObject> voidRequests = new ArrayList<>();              // tickets and recharges
    final List<JSONObject> recharges = new ArrayList<>();
    final Map<String, double[]> rechargeBalances = new HashMap<>();       // seller -> {contado, credito}
    int ticketSeq;
    int rechargeSeq;

    Store(File dataFile) throws IOException, JSONException {
        this.dataFile = dataFile.getAbsoluteFile();
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        company = data.getJSONObject("empresa");
        JSONArray s = data.getJSONArray("vendedores");
        for (int i = 0; i < s.length(); i++) {
            sellers.add(s.getJSONObject(i));
        }
        JSONArray l = data.getJSONArray("loterias");
        for (int i = 0; i < l.length(); i++) {
            lotteries.add(l.getJSONObject(i));
        }
        combinations = data.getJSONArray("combinaciones");
        zone = ZoneId.of(company.optString("timezone", "America/Santo_Domingo"));
        ticketSeq = company.optInt("secuencia_ticket", 0);
        rechargeSeq = rechargeConfig().optInt("secuencia", 0);
        JSONArray pre = company.optJSONArray("terminales");
        for (int i = 0; pre != null && i < pre.length(); i++) {
            terminals.add(pre.getString(i));
        }
    }

    // ---- time -------------------------------------------------------------------------------

    /** The current time in the company's timezone. */
    LocalDateTime now() {
        return LocalDateTime.now(clock.withZone(zone));
    }

    LocalDate today() {
        return now().toLocalDate();
    }

    /** A date of the data file: "yyyy-MM-dd", "hoy", "ayer" or "hoy-N" (N days ago); else null. */
    LocalDate day(String key) {
        String k = key == null ? "" : key.trim();
        if (k.equals("hoy") || k.equals("ayer") || k.matches("hoy-[0-9]{1,4}")) {
            return today().minusDays(k.equals("hoy") ? 0 : k.equals("ayer") ? 1 : Integer.parseInt(k.substring(4)));
        }
        try {
            return LocalDate.parse(k);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // ---- company, sellers, terminals ------------------------------------------------------------

    boolean isRegistered(String serial) {
        return serial != null && (terminals.contains(serial) || terminals.contains("*"));
    }

    JSONObject sellerById(String id) {
        for (JSONObject s : sellers) {
            if (s.optString("id").equals(id)) {
                return s;
            }
        }
        return null;
    }

    JSONObject sellerByPass(String pass) {
        if (pass == null || pass.isEmpty()) {
            return null;
        }
        for (JSONObject s : sellers) {
            if (s.optString("clave").equals(pass)) {
                return s;
            }
        }
        return null;
    }

    Map<String, String> settingsOf(String sellerId) {
        return sellerSettings.computeIfAbsent(sellerId, k -> new LinkedHashMap<>());
    }

    Map<String, String> contactsOf(String sellerId) {
        return contacts.computeIfAbsent(sellerId, k -> new LinkedHashMap<>());
    }

    // ---- lotteries and play types ------------------------------------------------------------

    /** A lottery by id, code (abreviado) or name, ignoring case; null when none matches. */
    JSONObject lottery(String ref) {
        String r = ref == null ? "" : ref.trim();
        if (r.isEmpty()) {
            return null;
        }
        for (JSONObject l : lotteries) {
            if (l.optString("id").equals(r)) {
                return l;
            }
        }
        for (JSONObject l : lotteries) {
            if (l.optString("abreviado").equalsIgnoreCase(r)) {
                return l;
            }
        }
        for (JSONObject l : lotteries) {
            if (l.optString("nombre").equalsIgnoreCase(r)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Resolves "1,LK Nacional" style lists: pieces are separated by commas, and a piece that is
     * not a lottery as a whole is read word by word, longest name first (names may hold spaces).
     */
    List<JSONObject> resolveLotteries(String refs) throws Refusal {
        List<JSONObject> out = new ArrayList<>();
        for (String piece : (refs == null ? "" : refs).split(",")) {
            String p = piece.trim();
            if (p.isEmpty()) {
                continue;
            }
            JSONObject whole = lottery(p);
            if (whole != null) {
                addOnce(out, whole);
                continue;
            }
            String[] words = p.split("\\s+");
            int i = 0;
            while (i < words.length) {
                JSONObject found = null;
                int end = words.length;
                for (; end > i; end--) {
                    found = lottery(String.join(" ", Arrays.copyOfRange(words, i, end)));
                    if (found != null) {
                        break;
                    }
                }
                if (found == null) {
                    throw new Refusal("Lotería desconocida: " + words[i]);
                }
                addOnce(out, found);
                i = end;
            }
        }
        if (out.isEmpty()) {
            throw new Refusal("Jugada sin lotería");
        }
        return out;
    }

    private static void addOnce(List<JSONObject> list, JSONObject l) {
        if (!list.contains(l)) {
            list.add(l);
        }
    }

    /** Active and, in the company's timezone, at or after apertura and before cierre. */
    boolean isOpen(JSONObject lottery) {
        LocalDateTime now = now();
        String hm = String.format(Locale.US, "%02d:%02d", now.getHour(), now.getMinute());
        return lottery.optInt("estatus", 0) == 1
                && hm.compareTo(lottery.optString("apertura", "00:00")) >= 0
                && hm.compareTo(lottery.optString("cierre", "00:00")) < 0;
    }

    JSONObject combination(String code) {
        for (int i = 0; i < combinations.length(); i++) {
            JSONObject c = combinations.optJSONObject(i);
            if (c != null && c.optString("c").equals(code)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Daily limit for one number of one play type on one lottery: the first matching entry of
     * limites.numeros (loteria "*" or absent = any; jugstr absent = any), else
     * limites.por_jugada[code], else por_jugada.default; a negative value means no limit.
     */
    double limitFor(String lotteryId, String code, String number) {
        JSONObject limits = data.optJSONObject("limites");
        if (limits == null) {
            return -1;
        }
        JSONArray rules = limits.optJSONArray("numeros");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject r = rules.optJSONObject(i);
            if (r == null || !r.optString("numero").equals(number)) {
                continue;
            }
            String lot = r.optString("loteria", "*");
            JSONObject l = lottery(lot);
            boolean lotOk = "*".equals(lot) || (l != null && l.optString("id").equals(lotteryId));
            boolean codeOk = !r.has("jugstr") || r.optString("jugstr").equals(code);
            if (lotOk && codeOk) {
                return r.optDouble("max", -1);
            }
        }
        JSONObject perCode = limits.optJSONObject("por_jugada");
        if (perCode == null) {
            return -1;
        }
        return perCode.has(code) ? perCode.optDouble(code, -1) : perCode.optDouble("default", -1);
    }

    // ---- tickets -----------------------------------------------------------------------------

    /** The sold (not voided) ticket of this uuid, or null. */
    JSONObject ticketByUuid(String uuid) {
        for (JSONObject t : tickets) {
            if (t.optString("uuid").equals(uuid) && !"Anulado".equals(t.optString("estatus"))) {
                return t;
            }
        }
        return null;
    }

    boolean barcodeExists(String barcode) {
        for (JSONObject t : tickets) {
            if (t.optString("barcode").equals(barcode)) {
                return true;
            }
        }
        return false;
    }

    /** The day a ticket or recharge was made (from its "fecha", yyyy-MM-dd HH:mm:ss). */
    static LocalDate dayOf(JSONObject o) {
        return LocalDate.parse(o.optString("fecha").substring(0, 10));
    }

    // ---- draw results and prizes ----------------------------------------------------------------

    /**
     * The results of a day, [{loteria_id, primera, segunda, tercera}]: the list of "sorteos" under
     * that exact date, else under the first relative key ("hoy", "ayer", "hoy-N") naming that day.
     */
    JSONArray results(LocalDate d) {
        JSONObject all = data.optJSONObject("sorteos");
        JSONArray relative = null;
        JSONArray names = all == null ? null : all.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String k = names.optString(i);
            if (d.equals(day(k))) {
                if (k.equals(d.toString())) {
                    return all.optJSONArray(k);
                }
                relative = relative == null ? all.optJSONArray(k) : relative;
            }
        }
        return relative == null ? new JSONArray() : relative;
    }

    /** One lottery's result of a day, or null when it has not been drawn (not in the data). */
    JSONObject result(LocalDate d, String lotteryId) {
        JSONArray list = results(d);
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            if (r != null && r.optString("loteria_id").equals(lotteryId)) {
                return r;
            }
        }
        return null;
    }

    /**
     * What a ticket wins per lottery id, by the results of its day and the rules of "premios"
     * (see "_reglas" there): each play wins amount x multiplier on each of its lotteries (a Super
     * Pale once, counted on its first lottery). Lotteries not drawn yet are added to pending.
     */
    Map<String, Double> prizes(JSONObject t, Set<String> pending) {
        Map<String, Double> out = new LinkedHashMap<>();
        LocalDate d = dayOf(t);
        JSONArray jug = t.optJSONArray("jugadas");
        for (int i = 0; jug != null && i < jug.length(); i++) {
            JSONObject j = jug.optJSONObject(i);
            String code = j.optString("jugstr");
            String n = j.optString("numero");
            double v = j.optDouble("valor", 0);
            String[] ids = j.optString("loteria").split(",");
            if ("SP".equals(code) && ids.length == 2) {
                JSONObject a = result(d, ids[0]);
                JSONObject b = result(d, ids[1]);
                if (a == null || b == null) {
                    pending.add(a == null ? ids[0] : ids[1]);
                    continue;
                }
                String x = last2(a.optString("primera"));
                String y = last2(b.optString("primera"));
                String h1 = n.substring(0, 2);
                String h2 = n.substring(2);
                if ((h1.equals(x) && h2.equals(y)) || (h1.equals(y) && h2.equals(x))) {
                    out.merge(ids[0], v * premios().optDouble("SP", 0), Double::sum);
                }
                continue;
            }
            for (String id : ids) {
                JSONObject r = result(d, id);
                if (r == null) {
                    pending.add(id);
                    continue;
                }
                double m = multiplier(code, n, r);
                if (m > 0) {
                    out.merge(id, v * m, Double::sum);
                }
            }
        }
        return out;
    }

    /** The prize of a ticket: none when voided, the paid one when paid, else what it wins now. */
    double prizeOf(JSONObject t) {
        if ("Anulado".equals(t.optString("estatus"))) {
            return 0;
        }
        if ("Pagado".equals(t.optString("estatus"))) {
            return t.optDouble("premio", 0);
        }
        double sum = 0;
        for (double v : prizes(t, new LinkedHashSet<>()).values()) {
            sum += v;
        }
        return Math.round(sum * 100.0) / 100.0;
    }

    private JSONObject premios() {
        JSONObject p = data.optJSONObject("premios");
        return p == null ? new JSONObject() : p;
    }

    private static String last2(String s) {
        return s.length() > 2 ? s.substring(s.length() - 2) : s;
    }

    private static String sorted(String s) {
        char[] c = s.toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /** The first of the three results with that many digits ("" when none). */
    private static String withDigits(String[] res, int digits) {
        for (String r : res) {
            if (r.length() == digits) {
                return r;
            }
        }
        return "";
    }

    /** The multiplier one play wins on one lottery's result (0 when it doesn't win). */
    private double multiplier(String code, String n, JSONObject r) {
        JSONObject p = premios();
        String[] res = {r.optString("primera"), r.optString("segunda"), r.optString("tercera")};
        String[] lots = {last2(res[0]), last2(res[1]), last2(res[2])};
        String p3 = withDigits(res, 3);
        String p4 = withDigits(res, 4);
        switch (code) {
            case "QN":
            case "BO": {
                JSONArray m = p.optJSONArray(code);
                double sum = 0;
                for (int i = 0; i < 3 && m != null; i++) {
                    sum += lots[i].equals(n) ? m.optDouble(i, 0) : 0;
                }
                return sum;
            }
            case "PL":
            case "MA": {
                JSONObject pl = p.optJSONObject("PL");
                double best = 0;
                for (int i = 0; i < 3; i++) {
                    for (int k = 0; k < 3; k++) {
                        if (i != k && lots[i].equals(n.substring(0, 2)) && lots[k].equals(n.substring(2))) {
                            String key = "" + (Math.min(i, k) + 1) + (Math.max(i, k) + 1);
                            best = Math.max(best, "MA".equals(code) ? p.optDouble("MA", 0)
                                    : pl == null ? 0 : pl.optDouble(key, 0));
                        }
                    }
                }
                return best;
            }
            case "TR": {
                int best = 0;
                for (int[] perm : new int[][] {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}}) {
                    int hits = 0;
                    for (int h = 0; h < 3; h++) {
                        hits += lots[perm[h]].equals(n.substring(2 * h, 2 * h + 2)) ? 1 : 0;
                    }
                    best = Math.max(best, hits);
                }
                JSONObject m = p.optJSONObject("TR");
                return m == null ? 0 : m.optDouble(String.valueOf(best), 0);
            }
            case "3F": return p3.length() == 3 && p3.substring(0, 2).equals(n) ? p.optDouble(code, 0) : 0;
            case "3B": return p3.length() == 3 && p3.substring(1).equals(n) ? p.optDouble(code, 0) : 0;
            case "4F": return p4.length() == 4 && p4.substring(0, 2).equals(n) ? p.optDouble(code, 0) : 0;
            case "4B": return p4.length() == 4 && p4.substring(2).equals(n) ? p.optDouble(code, 0) : 0;
            case "CS": return p3.equals(n) ? p.optDouble(code, 0) : 0;
            case "CB": return !p3.isEmpty() && sorted(p3).equals(sorted(n)) ? p.optDouble(code, 0) : 0;
            case "PS": return p4.equals(n) ? p.optDouble(code, 0) : 0;
            case "PB": return !p4.isEmpty() && sorted(p4).equals(sorted(n)) ? p.optDouble(code, 0) : 0;
            case "L3": case "L4": case "L5": case "L6":
                return (res[0] + res[1] + res[2]).startsWith(n) ? p.optDouble(code, 0) : 0;
            default:
                return 0;
        }
    }

    // ---- commissions and recharges ------------------------------------------------------------

    /** Sales commission percent of a lottery: comisiones.loterias[id], else comisiones.ventas. */
    double commissionPct(String lotteryId) {
        JSONObject c = data.optJSONObject("comisiones");
        if (c == null) {
            return 0;
        }
        JSONObject per = c.optJSONObject("loterias");
        return per != null && per.has(lotteryId) ? per.optDouble(lotteryId, 0) : c.optDouble("ventas", 0);
    }

    /** Recharge commission percent: comisiones.recargas. */
    double rechargeCommissionPct() {
        JSONObject c = data.optJSONObject("comisiones");
        return c == null ? 0 : c.optDouble("recargas", 0);
    }

    JSONObject rechargeConfig() {
        JSONObject r = data.optJSONObject("recargas");
        return r == null ? new JSONObject() : r;
    }

    /** A seller's recharge balance {contado, credito}, starting from the data's amounts. */
    double[] rechargeBalance(String sellerId) {
        return rechargeBalances.computeIfAbsent(sellerId, k -> new double[] {
                rechargeConfig().optDouble("contado", 0), rechargeConfig().optDouble("credito", 0)});
    }
}
