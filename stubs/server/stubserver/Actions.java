package stubserver;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.LotteryServer.Session;
import stubserver.Store.Refusal;

/**
 * The socket actions. Each one is a method registered in the constructor; it returns the reply
 * (LotteryServer adds "action"), null for no reply, or throws Refusal for success:false + msg.
 */
final class Actions {

    interface Handler {
        JSONObject handle(Session s, JSONObject req) throws Exception;
    }

    /** Actions the app sends without waiting for an answer: never replied to, not even errors. */
    static final Set<String> SILENT = Set.of("CONFIG_APP", "CHANGE_THEME", "CHANGE_BG",
            "CHANGE_AVATAR", "APP_CHANGE_APP_ICON", "APP_PIN", "PACKET_INCOMPLETE");

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final DateTimeFormatter BARCODE_DAY = DateTimeFormatter.ofPattern("yyMMdd");

    /** Digits of the number for each play code (as the app's MainScreen builds them). */
    private static final Map<String, Integer> DIGITS = Map.ofEntries(
            Map.entry("QN", 2), Map.entry("PL", 4), Map.entry("SP", 4), Map.entry("TR", 6),
            Map.entry("3F", 2), Map.entry("3B", 2), Map.entry("4F", 2), Map.entry("4B", 2),
            Map.entry("CS", 3), Map.entry("CB", 3), Map.entry("PS", 4), Map.entry("PB", 4),
            Map.entry("BO", 2), Map.entry("MA", 4), Map.entry("L3", 3), Map.entry("L4", 4),
            Map.entry("L5", 5), Map.entry("L6", 6));

    /** Lottery formats (formato) that take each play code. */
    private static final Set<String> PALE = Set.of("dominicana");
    private static final Set<String> PICK = Set.of("americana", "cash3", "play4");
    private static final Set<String> LOTO = Set.of("borlette");

    private static Set<String> formatsOf(String code) {
        switch (code) {
            case "QN": case "PL": case "SP": case "TR":
                return PALE;
            case "BO": case "MA": case "L3": case "L4": case "L5": case "L6":
                return LOTO;
            default:
                return PICK;
        }
    }

    private static final Map<String, String> NOTIFY_TYPES = Map.of(
            "papel", "falta de papel", "perdida", "reporte de pérdida",
            "llamar", "solicitud de llamada", "urgente", "urgente");

    private final Store st;
    private final Map<String, Handler> handlers = new HashMap<>();

    Actions(Store st) {
        this.st = st;
        on("APP_CONNECT", this::connect);
        on("APP_REGISTER_DEVICE", this::registerDevice);
        on("APP_LOGIN", (s, r) -> login(s, r, false));
        on("APP_AUTOLOGIN", (s, r) -> login(s, r, true));
        on("APP_CAMBIO_CLAVE", this::changePassword);
        on("APP_VENDER_LIMITES_CHECK", this::limitsCheck);
        on("APP_VENDER", this::sell);
        on("APP_CONTACTOS", this::contacts);
        on("APP_NOTIFY", this::notify);
        on("CONFIG_APP", this::configApp);
        on("CHANGE_THEME", (s, r) -> sellerSetting(s, r, "theme", "theme"));
        on("CHANGE_BG", (s, r) -> sellerSetting(s, r, "bg", "theme_bg"));
        on("CHANGE_AVATAR", (s, r) -> sellerSetting(s, r, "avatar", "avatar"));
        on("APP_CHANGE_APP_ICON", (s, r) -> sellerSetting(s, r, "icon", "app_icon"));
        on("APP_PIN", this::pin);
        on("PACKET_INCOMPLETE", (s, r) -> null);
    }

    void on(String action, Handler h) {
        handlers.put(action, h);
    }

    /** Runs one request; null means no reply. */
    JSONObject handle(String action, Session s, JSONObject req) throws Exception {
        Handler h = handlers.get(action);
        if (h == null) {
            return fail("Acción desconocida: " + action);
        }
        return h.handle(s, req);
    }

    // ---- helpers ----------------------------------------------------------------------------

    static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("success", true).put("msg", msg);
    }

    static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("success", false).put("msg", msg);
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** The seller bound to the socket, or to its serial by an earlier login. */
    private JSONObject seller(Session s) throws Refusal {
        String id = s.sellerId != null ? s.sellerId : st.serialSellers.get(s.serial);
        JSONObject seller = id == null ? null : st.sellerById(id);
        if (seller == null) {
            throw new Refusal("Sesión no iniciada. Inicie sesión de nuevo.");
        }
        return seller;
    }

    /** A string field, with JSON null and absence both read as null. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    // ---- connection, registration, login -------------------------------------------------------

    private JSONObject connect(Session s, JSONObject req) throws Exception {
        if (s.serial == null) {
            throw new Refusal("Falta el serial del terminal");
        }
        JSONObject dev = new JSONObject(req.toString());
        dev.remove("action");
        dev.put("conectado", STAMP.format(st.now()));
        st.devices.put(s.serial, dev);
        return new JSONObject().put("success", true);
    }

    private JSONObject registerDevice(Session s, JSONObject req) throws Exception {
        if (s.serial == null) {
            throw new Refusal("Falta el serial del terminal");
        }
        String key = req.optString("key").trim();
        if (key.isEmpty() || !key.equals(st.company.optString("llave"))) {
            throw new Refusal("Llave de registro incorrecta");
        }
        st.terminals.add(s.serial);
        JSONObject data = new JSONObject()
                .put("id", st.company.optString("id"))
                .put("nombre", st.company.optString("nombre"))
                .put("eszona", st.company.optInt("eszona", 0) == 1 ? "1" : "0");
        return ok("Terminal registrada en " + st.company.optString("nombre")).put("data", data);
    }

    private JSONObject login(Session s, JSONObject req, boolean auto) throws Exception {
        if (!st.isRegistered(s.serial)) {
            throw new Refusal("Terminal no registrada. Introduzca la llave de 8 dígitos de la empresa.");
        }
        JSONObject seller = st.sellerByPass(req.optString("pass"));
        if (seller == null) {
            throw new Refusal("Clave incorrecta");
        }
        if (seller.optInt("estatus", 1) != 1) {
            throw new Refusal("Vendedor inactivo. Comuníquese con la oficina.");
        }
        String id = seller.optString("id");
        s.sellerId = id;
        st.serialSellers.put(s.serial, id);
        if (!auto) {
            Map<String, String> set = st.settingsOf(id);
            for (String k : new String[] {"theme", "theme_bg", "avatar"}) {
                String v = str(req, k);
                if (v != null && !v.isEmpty()) {
                    set.put(k, v);
                }
            }
        }
        return ok("Bienvenido, " + seller.optString("nombre")).put("data", loginData(seller));
    }

    /** The fields Company.loadFromJson, Seller.initFromJson and LotteryRegistry read. */
    private JSONObject loginData(JSONObject seller) throws JSONException {
        JSONObject c = st.company;
        JSONObject d = new JSONObject()
                .put("id", c.optString("id"))
                .put("empresa", c.optString("nombre"))
                .put("eslogan", c.optString("eslogan"))
                .put("telefono", c.optString("telefono"))
                .put("use_ventel", c.optInt("use_ventel", 0))
                .put("ticket_pie1", c.optString("ticket_pie1"))
                .put("ticket_pie2", c.optString("ticket_pie2"))
                .put("ticket_pie3", c.optString("ticket_pie3"))
                .put("app_apk", c.optString("app_apk"))
                .put("app_version", c.optString("app_version"))
                .put("app_autoupdate", c.optInt("app_autoupdate", 0))
                .put("mezclar", c.optInt("mezclar", 0));
        if (c.has("ticket_config")) {
            d.put("ticket_config", new JSONObject(c.getJSONObject("ticket_config").toString()));
        }
        d.put("timezone", st.zone.getId())
                .put("date", STAMP.format(st.now()))
                .put("combinaciones", new JSONArray(st.combinations.toString()));

        JSONObject v = new JSONObject()
                .put("id", seller.optString("id"))
                .put("tipo", seller.optString("tipo", "normal"))
                .put("name", seller.optString("nombre"))
                .put("phone", seller.optString("telefono"))
                .put("recargas_enabled", seller.optInt("recargas_enabled", 0))
                .put("gps", seller.optInt("gps", 0));
        if (seller.has("ticket_config")) {
            v.put("ticket_config", new JSONObject(seller.getJSONObject("ticket_config").toString()));
        }
        for (Map.Entry<String, String> e : st.settingsOf(seller.optString("id")).entrySet()) {
            v.put(e.getKey(), e.getValue());
        }
        d.put("vendedor", v);

        JSONArray lots = new JSONArray();
        for (JSONObject l : st.lotteries) {
            lots.put(new JSONObject()
                    .put("id", l.optString("id"))
                    .put("formato", l.optString("formato"))
                    .put("abreviado", l.optString("abreviado"))
                    .put("nombre", l.optString("nombre"))
                    .put("apertura", l.optString("apertura"))
                    .put("cierre", l.optString("cierre"))
                    .put("estatus", l.optInt("estatus", 0)));
        }
        d.put("loterias", lots);
        return d;
    }

    private JSONObject changePassword(Session s, JSONObject req) throws Exception {
        JSONObject seller = seller(s);
        String current = req.optString("clave_actual");
        String next = req.optString("clave_nueva");
        String confirm = req.optString("clave_nueva_confirm");
        if (!seller.optString("clave").equals(current)) {
            throw new Refusal("La clave actual es incorrecta");
        }
        if (next.trim().isEmpty()) {
            throw new Refusal("La clave nueva no puede estar vacía");
        }
        if (!next.equals(confirm)) {
            throw new Refusal("La clave nueva y su confirmación no coinciden");
        }
        if (next.length() == 8) {
            // The login screen takes any 8-character entry as a registration key.
            throw new Refusal("La clave no puede tener 8 caracteres");
        }
        JSONObject other = st.sellerByPass(next);
        if (other != null && other != seller) {
            throw new Refusal("Esa clave no está disponible, elija otra");
        }
        seller.put("clave", next);
        return ok("Clave cambiada correctamente").put("pass", next);
    }

    // ---- sales --------------------------------------------------------------------------------

    /** One checked play: digits only, resolved lotteries, positive amount, enabled code. */
    private static final class Play {
        String numero;
        String jugstr;
        double valor;
        List<JSONObject> lots = new ArrayList<>();

        String ids() {
            List<String> ids = new ArrayList<>();
            for (JSONObject l : lots) {
                ids.add(l.optString("id"));
            }
            return String.join(",", ids);
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("numero", numero).put("loteria", ids())
                    .put("valor", BigDecimal.valueOf(valor).stripTrailingZeros().toPlainString())
                    .put("jugstr", jugstr);
        }
    }

    private List<Play> plays(JSONObject req) throws Exception {
        JSONArray arr = req.optJSONArray("jugadas");
        if (arr == null || arr.length() == 0) {
            throw new Refusal("El ticket no tiene jugadas");
        }
        if (req.has("count") && req.optInt("count", -1) != arr.length()) {
            throw new Refusal("Ticket incompleto (" + arr.length() + " de " + req.opt("count")
                    + " jugadas). Intente de nuevo.");
        }
        List<Play> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            if (j == null) {
                throw new Refusal("Jugada inválida en la posición " + (i + 1));
            }
            Play p = new Play();
            String raw = j.isNull("numero") ? "" : j.optString("numero").trim();
            p.numero = raw.replace(".", "").replace("-", "");
            p.jugstr = j.optString("jugstr").trim().toUpperCase(Locale.ROOT);
            JSONObject comb = st.combination(p.jugstr);
            if (comb == null) {
                throw new Refusal("Tipo de jugada desconocido: " + p.jugstr);
            }
            String playName = comb.optString("n", p.jugstr);
            if (comb.optInt("e", 0) != 1) {
                throw new Refusal("Jugada no habilitada: " + playName);
            }
            if (!p.numero.matches("[0-9]+")) {
                throw new Refusal("Número inválido: " + raw);
            }
            Integer digits = DIGITS.get(p.jugstr);
            if (digits != null && p.numero.length() != digits) {
                throw new Refusal("El número " + raw + " no es válido para " + playName
                        + " (" + digits + " dígitos)");
            }
            p.lots = st.resolveLotteries(j.isNull("loteria") ? "" : j.optString("loteria"));
            for (JSONObject l : p.lots) {
                if (!st.isOpen(l)) {
                    throw new Refusal("La lotería " + l.optString("nombre") + " está cerrada");
                }
                if (!formatsOf(p.jugstr).contains(l.optString("formato"))) {
                    throw new Refusal("La lotería " + l.optString("nombre") + " no acepta " + playName);
                }
            }
            if ("SP".equals(p.jugstr) && p.lots.size() != 2) {
                throw new Refusal("El " + playName + " se juega en dos loterías");
            }
            String v = j.isNull("valor") ? "" : String.valueOf(j.opt("valor")).trim();
            double amount;
            try {
                amount = v.matches("[0-9]+(\\.[0-9]+)?|\\.[0-9]+") ? Double.parseDouble(v) : -1;
            } catch (NumberFormatException e) {
                amount = -1;
            }
            if (!(amount > 0) || Double.isInfinite(amount)) {
                throw new Refusal("Monto inválido en el número " + raw + ": " + v);
            }
            p.valor = round2(amount);
            out.add(p);
        }
        return out;
    }

    /**
     * Per lottery, play code and number: what today's tickets (not voided, other uuids) sold plus
     * this ticket must stay within Store.limitFor. A play on several lotteries counts on each.
     */
    private void checkLimits(List<Play> plays, String uuid) throws Refusal {
        String today = DAY.format(st.now());
        Map<String, Double> sold = new HashMap<>();
        for (JSONObject t : st.tickets) {
            if ("Anulado".equals(t.optString("estatus")) || !t.optString("fecha").startsWith(today)
                    || t.optString("uuid").equals(uuid)) {
                continue;
            }
            JSONArray jug = t.optJSONArray("jugadas");
            for (int i = 0; jug != null && i < jug.length(); i++) {
                JSONObject j = jug.optJSONObject(i);
                for (String id : j.optString("loteria").split(",")) {
                    sold.merge(id + "|" + j.optString("jugstr") + "|" + j.optString("numero"),
                            j.optDouble("valor", 0), Double::sum);
                }
            }
        }
        Map<String, Double> adding = new LinkedHashMap<>();
        Map<String, String[]> labels = new HashMap<>();
        for (Play p : plays) {
            for (JSONObject l : p.lots) {
                String k = l.optString("id") + "|" + p.jugstr + "|" + p.numero;
                adding.merge(k, p.valor, Double::sum);
                labels.put(k, new String[] {l.optString("id"), p.jugstr, p.numero, l.optString("nombre")});
            }
        }
        for (Map.Entry<String, Double> e : adding.entrySet()) {
            String[] lb = labels.get(e.getKey());
            double max = st.limitFor(lb[0], lb[1], lb[2]);
            double before = sold.getOrDefault(e.getKey(), 0.0);
            if (max >= 0 && before + e.getValue() > max + 0.001) {
                throw new Refusal("Límite excedido: número " + lb[2] + " (" + lb[1] + ") en " + lb[3]
                        + ". Máximo " + money(max) + ", vendido " + money(before)
                        + ", disponible " + money(Math.max(0, max - before)));
            }
        }
    }

    private JSONObject limitsCheck(Session s, JSONObject req) throws Exception {
        seller(s);
        checkLimits(plays(req), req.optString("uuid"));
        return ok("Jugadas dentro del límite");
    }

    private JSONObject sell(Session s, JSONObject req) throws Exception {
        JSONObject seller = seller(s);
        String uuid = req.optString("uuid").trim();
        if (uuid.isEmpty()) {
            throw new Refusal("Ticket sin identificador (uuid)");
        }
        JSONObject dup = st.ticketByUuid(uuid);
        if (dup != null) {
            return fail("Ticket repetido: ya fue vendido como el ticket " + dup.optString("ticket"))
                    .put("ticket_repetido", true)
                    .put("id", dup.optString("barcode"));
        }
        String type = req.optString("type_venta", "printer");
        if (!Set.of("printer", "whatsapp", "none").contains(type)) {
            throw new Refusal("Tipo de venta inválido: " + type);
        }
        List<Play> plays = plays(req);
        checkLimits(plays, uuid);

        LocalDateTime now = st.now();
        st.ticketSeq = st.ticketSeq % 99999999 + 1;
        String number = String.format(Locale.US, "%08d", st.ticketSeq);
        String code;
        String barcode;
        do {
            code = String.format(Locale.US, "%04d", st.random.nextInt(10000));
            barcode = BARCODE_DAY.format(now) + number + code;
        } while (st.barcodeExists(barcode));

        JSONArray jug = new JSONArray();
        double total = 0;
        for (Play p : plays) {
            jug.put(p.toJson());
            total += p.valor;
        }
        total = round2(total);
        JSONObject t = new JSONObject()
                .put("id", String.valueOf(st.tickets.size() + 1))
                .put("uuid", uuid)
                .put("ticket", number)
                .put("codigo", code)
                .put("barcode", barcode)
                .put("serial", s.serial)
                .put("vendedor", seller.optString("id"))
                .put("empresa", st.company.optString("id"))
                .put("fecha", STAMP.format(now))
                .put("tipo", type)
                .put("contacto", req.isNull("ticket_contact") ? "" : req.optString("ticket_contact"))
                .put("estatus", "Pendiente")
                .put("monto", total)
                .put("premio", 0.0)
                .put("jugadas", jug);
        if (req.has("lat") && req.has("lon")) {
            t.put("lat", req.opt("lat")).put("lon", req.opt("lon"));
        }
        st.tickets.add(t);

        JSONObject data = new JSONObject()
                .put("fecha", DISPLAY.format(now))
                .put("ticket", number)
                .put("codigo", code)
                .put("barcode", barcode)
                .put("tjugadas", plays.size())
                .put("tmonto", total)
                .put("jugadas", new JSONArray(jug.toString()));
        return ok("Ticket " + number + " vendido").put("data", data);
    }

    // ---- contacts, settings, notices -----------------------------------------------------------

    private JSONObject contacts(Session s, JSONObject req) throws Exception {
        JSONObject seller = seller(s);
        Map<String, String> list = st.contactsOf(seller.optString("id"));
        String op = req.optString("do");
        String msg;
        switch (op) {
            case "sync": {
                JSONArray in = req.optJSONArray("contactos");
                for (int i = 0; in != null && i < in.length(); i++) {
                    JSONObject c = in.optJSONObject(i);
                    String id = c == null ? "" : c.optString("id").trim();
                    if (!id.isEmpty() && !list.containsKey(id)) {
                        list.put(id, c.optString("name"));
                    }
                }
                msg = "Contactos sincronizados";
                break;
            }
            case "add":
            case "edit": {
                String id = req.optString("id").trim();
                String name = req.optString("name").trim();
                if (id.isEmpty()) {
                    throw new Refusal("Falta el id del contacto");
                }
                if (name.isEmpty()) {
                    throw new Refusal("El nombre del contacto está vacío");
                }
                list.put(id, name);
                msg = "Contacto guardado";
                break;
            }
            case "delete": {
                String id = req.optString("id").trim();
                if (id.isEmpty()) {
                    throw new Refusal("Falta el id del contacto");
                }
                list.remove(id);
                msg = "Contacto eliminado";
                break;
            }
            default:
                throw new Refusal("Operación de contactos desconocida: " + op);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> e : list.entrySet()) {
            out.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
        }
        return ok(msg).put("contactos", out);
    }

    private JSONObject configApp(Session s, JSONObject req) throws Exception {
        String key = req.optString("key").trim();
        if (s.serial != null && !key.isEmpty()) {
            st.terminalConfig.computeIfAbsent(s.serial, k -> new LinkedHashMap<>())
                    .put(key, req.isNull("value") ? null : req.opt("value"));
        }
        return null;
    }

    private JSONObject sellerSetting(Session s, JSONObject req, String field, String key) throws Exception {
        String value = str(req, field);
        if (value != null) {
            st.settingsOf(seller(s).optString("id")).put(key, value);
        }
        return null;
    }

    private JSONObject notify(Session s, JSONObject req) throws Exception {
        String type = req.has("tipo") ? req.optString("tipo") : req.optString("type");
        if (type.trim().isEmpty()) {
            throw new Refusal("Tipo de notificación vacío");
        }
        String id = s.sellerId != null ? s.sellerId : st.serialSellers.get(s.serial);
        JSONObject n = new JSONObject()
                .put("serial", s.serial)
                .put("vendedor", id)
                .put("tipo", type)
                .put("fecha", STAMP.format(st.now()));
        st.notifications.add(n);
        String label = NOTIFY_TYPES.getOrDefault(type, type);
        return ok("Notificación enviada a la oficina: " + label);
    }

    private JSONObject pin(Session s, JSONObject req) {
        if (s.serial != null) {
            st.lastPins.put(s.serial, System.currentTimeMillis());
        }
        return null;
    }
}
