package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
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
    final Map<String, JSONObject> devices = new LinkedHashMap<>();        // serial -> APP_CONNECT
    final Map<String, String> serialSellers = new HashMap<>();            // serial -> seller id
    final Map<String, Map<String, Object>> terminalConfig = new HashMap<>();
    final Map<String, Map<String, String>> sellerSettings = new HashMap<>();
    final Map<String, Map<String, String>> contacts = new HashMap<>();    // seller -> id -> name
    final List<JSONObject> tickets = new ArrayList<>();
    final List<JSONObject> notifications = new ArrayList<>();
    final Map<String, JSONObject> lastRequests = new HashMap<>();
    final Map<String, Long> lastPins = new HashMap<>();                   // serial -> millis
    int ticketSeq;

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
}
