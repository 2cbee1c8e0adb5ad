/*
 * Answers a lottery terminal app's socket actions and recharge HTTP forms from the in-memory state
 * held in Store: the constructor maps each action name or path to one handler, handle and http
 * look it up, and a handler returns the reply JSON, null for no reply, or throws Refusal. A
 * Refusal escapes handle except for APP_TICKETS and APP_SORTEOS, which turn it into success:false
 * with an empty tickets or sorteos list. Most socket handlers first find the seller bound to the
 * session or, failing that, to its serial by an earlier login, so a login must come before them;
 * HTTP handlers get no session and find the seller by the form's v_id. Sales check plays against
 * the combinations, lottery formats, open hours and per-number limits before a ticket is stored,
 * and voiding, paying, reports and closings then read and update those stored tickets.
 */
package stubserver;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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
            "CHANGE_AVATAR", "APP_CHANGE_APP_ICON", "APP_PIN");

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final DateTimeFormatter BARCODE_DAY = DateTimeFormatter.ofPattern("yyMMdd");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/uuuu");
    private static final DateTimeFormatter DATE_IN = DateTimeFormatter.ofPattern("d/M/uuuu")
            .withResolverStyle(ResolverStyle.STRICT);

    /** The recharge carriers, in the order of the app's grid and of APP_RECARGAS_HISTORY ventas. */
    static final List<String> CARRIERS = List.of("claro", "orange", "viva", "tricom", "digicel", "natcom");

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
    private final Map<String, Handler> httpHandlers = new HashMap<>();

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
        on("APP_ANULAR", this::voidCheck);
        on("APP_ANULAR_CODIGO", this::voidByCode);
        on("APP_ANULAR_BARCODE", (s, r) -> voidNow(voidable(s, r.optString("barcode"))));
        on("APP_PAGAR", this::payCheck);
        on("APP_PAGAR_CODIGO", this::payByCode);
        on("APP_PAGAR_BARCODE", this::payByBarcode);
        on("APP_COPIAR", this::copy);
        on("APP_TICKETS", this::tickets);
        on("APP_TICKETJUGADAS", this::ticketPlays);
        on("APP_TICKET_REQUEST_VOID", this::requestVoid);
        on("APP_UPDATE_TICKET_CONTACT", this::ticketContact);
        on("APP_SORTEOS", this::draws);
        on("APP_REPORTE", this::report);
        on("APP_CUADRE", (s, r) -> closing(s, true, true));
        on("APP_BALANCE", (s, r) -> closing(s, false, r.optInt("detallado", 0) == 1));
        on("APP_TICKETS_GANADORES", this::winners);
        on("PAGOS_DEUDAS_VENDEDOR", this::debtPayments);
        on("APP_RECARGAS_HISTORY", this::rechargeHistory);
        onHttp("/recargas/pos/new", this::rechargeNew);
        onHttp("/recargas/pos/list", this::rechargeList);
        onHttp("/recargas/pos/void", this::rechargeVoid);
        onHttp("/recargas/pos/saldo", this::rechargeBalance);
    }

    void on(String action, Handler h) {
        handlers.put(action, h);
    }

    /** HTTP handlers get a null session and the form fields as a JSONObject of strings. */
    void onHttp(String path, Handler h) {
        httpHandlers.put(path, h);
    }

    /** Runs one HTTP form; null when the path is unknown. */
    JSONObject http(String path, JSONObject form) throws Exception {
        Handler h = httpHandlers.get(path);
        return h == null ? null : h.handle(null, form);
    }

    /** Lists that a refusal carries empty. */
    private static final Map<String, String> LISTS = Map.of("APP_TICKETS", "tickets", "APP_SORTEOS", "sorteos");

    /** Runs one request; null means no reply. */
    JSONObject handle(String action, Session s, JSONObject req) throws Exception {
        Handler h = handlers.get(action);
        if (h == null) {
            return fail("Acción desconocida: " + action);
        }
        try {
            return h.handle(s, req);
        } catch (Refusal r) {
            if (!LISTS.containsKey(action)) {
                throw r;
            }
            return fail(r.getMessage()).put(LISTS.get(action), new JSONArray());
        }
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

    /** An amount as the plays carry it: "10", "12.5". */
    static String plain(double v) {
        return BigDecimal.valueOf(round2(v)).stripTrailingZeros().toPlainString();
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

    /** A "dd/MM/yyyy" (or yyyy-MM-dd) field; today when absent or empty. */
    private LocalDate date(JSONObject req, String key) throws Refusal {
        String v = str(req, key);
        if (v == null || v.trim().isEmpty()) {
            return st.today();
        }
        try {
            return v.contains("-") ? LocalDate.parse(v.trim()) : LocalDate.parse(v.trim(), DATE_IN);
        } catch (DateTimeParseException e) {
            throw new Refusal("Fecha inválida: " + v);
        }
    }

    /** fecha_desde and fecha_hasta (each today when absent); refused when the start is after the end. */
    private LocalDate[] range(JSONObject req) throws Refusal {
        LocalDate from = date(req, "fecha_desde");
        LocalDate to = date(req, "fecha_hasta");
        if (from.isAfter(to)) {
            throw new Refusal("Rango de fechas inválido: " + DATE.format(from) + " es posterior a " + DATE.format(to));
        }
        return new LocalDate[] {from, to};
    }

    private static boolean within(LocalDate d, LocalDate from, LocalDate to) {
        return !d.isBefore(from) && !d.isAfter(to);
    }

    private String lotteryNames(Collection<String> ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            JSONObject l = st.lottery(id);
            out.add(l == null ? id : l.optString("nombre"));
        }
        return String.join(", ", out);
    }

    // ---- connection, registration, login -------------------------------------------------------

    private JSONObject connect(Session s, JSONObject req) throws Exception {
        if (s.serial == null) {
            throw new Refusal("Falta el serial del terminal");
        }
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
                    .put("valor", plain(valor)).put("jugstr", jugstr);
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
        return null;
    }

    // ---- tickets: void, pay, copy, list ---------------------------------------------------------

    /** A ticket by its number (up to 8 digits, zero-padded) or its barcode; the latest if several. */
    private JSONObject ticketByRef(String ref) {
        String r = ref == null ? "" : ref.trim();
        if (!r.matches("[0-9]{1,18}")) {
            return null;
        }
        boolean number = r.length() <= 8;
        String want = number ? String.format(Locale.US, "%08d", Long.parseLong(r)) : r;
        for (int i = st.tickets.size() - 1; i >= 0; i--) {
            if (st.tickets.get(i).optString(number ? "ticket" : "barcode").equals(want)) {
                return st.tickets.get(i);
            }
        }
        return null;
    }

    /** The seller's ticket by number or barcode, else a refusal saying why. */
    private JSONObject ownTicket(Session s, String ref) throws Refusal {
        JSONObject seller = seller(s);
        String r = ref == null ? "" : ref.trim();
        if (r.isEmpty()) {
            throw new Refusal("Falta el número del ticket");
        }
        JSONObject t = ticketByRef(r);
        if (t == null) {
            throw new Refusal("El ticket " + r + " no existe");
        }
        if (!t.optString("vendedor").equals(seller.optString("id"))) {
            throw new Refusal("El ticket " + r + " no es de este vendedor");
        }
        return t;
    }

    /** Refuses a ticket that is not "Pendiente" (voided or paid). */
    private static void pending(JSONObject t) throws Refusal {
        String num = t.optString("ticket");
        switch (t.optString("estatus")) {
            case "Pendiente":
                return;
            case "Anulado":
                throw new Refusal("El ticket " + num + " ya está anulado");
            default:
                throw new Refusal("El ticket " + num + " está " + t.optString("estatus").toLowerCase(Locale.ROOT)
                        + " y no se puede anular");
        }
    }

    /** The seller's pending ticket sold less than anular_minutos (data) ago, else a refusal. */
    private JSONObject voidable(Session s, String ref) throws Refusal {
        JSONObject t = ownTicket(s, ref);
        pending(t);
        int max = st.data.optInt("anular_minutos", 15);
        long age = Duration.between(LocalDateTime.parse(t.optString("fecha"), STAMP), st.now()).toMinutes();
        if (age >= max) {
            throw new Refusal("El ticket " + t.optString("ticket") + " tiene más de " + max
                    + " minutos y ya no se puede anular. Solicite la anulación a la oficina.");
        }
        return t;
    }

    private static void checkCode(JSONObject t, JSONObject req) throws Refusal {
        if (!t.optString("codigo").equals(req.optString("codigo").trim())) {
            throw new Refusal("Código incorrecto para el ticket " + t.optString("ticket"));
        }
    }

    private JSONObject voidCheck(Session s, JSONObject req) throws Exception {
        JSONObject t = voidable(s, req.optString("ticket"));
        return ok("Escriba el código del ticket " + t.optString("ticket")).put("ticket", t.optString("ticket"));
    }

    private JSONObject voidByCode(Session s, JSONObject req) throws Exception {
        JSONObject t = voidable(s, req.optString("ticket"));
        checkCode(t, req);
        return voidNow(t);
    }

    private JSONObject voidNow(JSONObject t) throws JSONException {
        t.put("estatus", "Anulado").put("anulado", STAMP.format(st.now()));
        return ok("Ticket " + t.optString("ticket") + " anulado");
    }

    /** The prize of a ticket that can be paid now, else a refusal saying why. */
    private double payable(JSONObject t) throws Refusal {
        String num = t.optString("ticket");
        if ("Anulado".equals(t.optString("estatus"))) {
            throw new Refusal("El ticket " + num + " está anulado");
        }
        if ("Pagado".equals(t.optString("estatus"))) {
            throw new Refusal("El ticket " + num + " ya fue pagado el "
                    + DISPLAY.format(LocalDateTime.parse(t.optString("pagado"), STAMP))
                    + " ($" + money(t.optDouble("premio", 0)) + ")");
        }
        Set<String> waiting = new LinkedHashSet<>();
        double prize = 0;
        for (double v : st.prizes(t, waiting).values()) {
            prize += v;
        }
        if (!waiting.isEmpty()) {
            throw new Refusal("El ticket " + num + " tiene sorteos pendientes: " + lotteryNames(waiting));
        }
        if (prize <= 0) {
            throw new Refusal("El ticket " + num + " no es ganador");
        }
        return round2(prize);
    }

    private JSONObject payCheck(Session s, JSONObject req) throws Exception {
        JSONObject t = ownTicket(s, req.optString("ticket"));
        double prize = payable(t);
        return ok("Ticket ganador: $" + money(prize) + ". Escriba el código.")
                .put("ticket", t.optString("ticket")).put("premio", money(prize));
    }

    private JSONObject payByCode(Session s, JSONObject req) throws Exception {
        JSONObject t = ownTicket(s, req.optString("ticket"));
        checkCode(t, req);
        return payNow(t, payable(t));
    }

    private JSONObject payByBarcode(Session s, JSONObject req) throws Exception {
        JSONObject t = ownTicket(s, req.optString("barcode"));
        return payNow(t, payable(t));
    }

    /**
     * Marks the ticket paid; msg "pagado" makes the app print the paid-winner ticket. A prize above
     * pago_maximo (data) is not paid by the terminal: msg "comprobante" makes it print the prize
     * voucher that the winner signs and takes to the office.
     */
    private JSONObject payNow(JSONObject t, double prize) throws JSONException {
        LocalDateTime now = st.now();
        t.put("estatus", "Pagado").put("premio", prize).put("pagado", STAMP.format(now));
        return ok(prize > st.data.optDouble("pago_maximo", Double.MAX_VALUE) ? "comprobante" : "pagado").put("ticket", t.optString("ticket")).put("codigo", t.optString("codigo"))
                .put("premio", money(prize)).put("fecha", DISPLAY.format(now));
    }

    /**
     * Any ticket's plays; with "loterias", each play moves to those of the listed lotteries that
     * take its play type (a Super Pale needs two). Plays that then repeat (same type and number)
     * are "duplicados" until actiondup says what to do: 0 drop the repeats, 1 add their amounts
     * into the first, 2 keep them all.
     */
    private JSONObject copy(Session s, JSONObject req) throws Exception {
        seller(s);
        String ref = req.optString("ticket").trim();
        JSONObject t = ticketByRef(ref);
        if (t == null) {
            throw new Refusal("El ticket " + ref + " no existe");
        }
        String num = t.optString("ticket");
        JSONArray jug = t.getJSONArray("jugadas");
        String refs = str(req, "loterias");
        if (refs == null) {
            return ok("Ticket " + num + " copiado").put("jugadas", new JSONArray(jug.toString()));
        }
        if (refs.trim().isEmpty()) {
            throw new Refusal("Elija al menos una lotería");
        }
        List<JSONObject> lots = st.resolveLotteries(refs);
        List<String> lotIds = new ArrayList<>();
        for (JSONObject l : lots) {
            lotIds.add(l.optString("id"));
        }
        int action = req.has("actiondup") ? req.optInt("actiondup", -1) : -1;
        if (req.has("actiondup") && (action < 0 || action > 2)) {
            throw new Refusal("Opción de duplicados inválida: " + req.opt("actiondup"));
        }
        JSONArray out = new JSONArray();
        Map<String, JSONObject> seen = new HashMap<>();
        int dups = 0;
        for (int i = 0; i < jug.length(); i++) {
            JSONObject j = jug.getJSONObject(i);
            String code = j.optString("jugstr");
            List<String> ids = new ArrayList<>();
            for (JSONObject l : lots) {
                if (formatsOf(code).contains(l.optString("formato"))) {
                    ids.add(l.optString("id"));
                }
            }
            if (ids.isEmpty() || ("SP".equals(code) && ids.size() != 2)) {
                continue;
            }
            JSONObject p = new JSONObject().put("numero", j.optString("numero"))
                    .put("loteria", String.join(",", ids)).put("valor", j.optString("valor")).put("jugstr", code);
            JSONObject first = seen.putIfAbsent(code + "|" + p.optString("numero"), p);
            if (first == null || action == 2) {
                out.put(p);
            } else if (action == 1) {
                first.put("valor", plain(first.optDouble("valor", 0) + p.optDouble("valor", 0)));
            }
            dups += first == null ? 0 : 1;
        }
        if (out.length() == 0) {
            throw new Refusal("Ninguna jugada del ticket " + num + " se puede jugar en " + lotteryNames(lotIds));
        }
        if (dups > 0 && action < 0) {
            return fail("duplicados").put("ticket", ref).put("loterias", refs).put("duplicados", dups);
        }
        return ok("Ticket " + num + " copiado en " + lotteryNames(lotIds)).put("jugadas", out);
    }

    /** The seller's tickets of a day (voided ones too); premio is what it wins, paid or not. */
    private JSONObject tickets(Session s, JSONObject req) throws Exception {
        String sellerId = seller(s).optString("id");
        LocalDate d = date(req, "fecha");
        JSONArray out = new JSONArray();
        for (JSONObject t : st.tickets) {
            if (t.optString("vendedor").equals(sellerId) && Store.dayOf(t).equals(d)) {
                out.put(new JSONObject().put("id", t.optString("barcode")).put("tipo", t.optString("tipo"))
                        .put("ticket", t.optString("ticket")).put("codigo", t.optString("codigo"))
                        .put("fecha", t.optString("fecha")).put("monto", money(t.optDouble("monto", 0)))
                        .put("estatus", t.optString("estatus")).put("contacto", t.optString("contacto"))
                        .put("premio", money(st.prizeOf(t))));
            }
        }
        return ok(out.length() == 0 ? "No hay tickets del " + DATE.format(d)
                : out.length() + " ticket(s) del " + DATE.format(d)).put("tickets", out);
    }

    private JSONObject ticketPlays(Session s, JSONObject req) throws Exception {
        JSONObject t = ownTicket(s, req.optString("ticketId"));
        return ok("Ticket " + t.optString("ticket")).put("jugadas", new JSONArray(t.getJSONArray("jugadas").toString()));
    }

    /** A pending ticket past the void window: the office gets a request (once per ticket). */
    private JSONObject requestVoid(Session s, JSONObject req) throws Exception {
        JSONObject t = ownTicket(s, req.optString("ticketId"));
        pending(t);
        String num = t.optString("ticket");
        if (t.has("solicitud_anulacion")) {
            throw new Refusal("Ya se solicitó la anulación del ticket " + num);
        }
        String now = STAMP.format(st.now());
        t.put("solicitud_anulacion", now);
        st.voidRequests.add(new JSONObject().put("tipo", "ticket").put("ticket", num)
                .put("barcode", t.optString("barcode")).put("vendedor", t.optString("vendedor"))
                .put("serial", s.serial).put("fecha", now));
        return ok("Solicitud de anulación del ticket " + num + " enviada a la oficina");
    }

    private JSONObject ticketContact(Session s, JSONObject req) throws Exception {
        JSONObject t = ownTicket(s, req.optString("ticket"));
        String id = req.isNull("contact") ? "" : req.optString("contact").trim();
        t.put("contacto", id);
        String name = st.contactsOf(t.optString("vendedor")).get(id);
        String num = t.optString("ticket");
        return ok(id.isEmpty() ? "Ticket " + num + " sin contacto"
                : "Ticket " + num + " vinculado a " + (name == null ? id : name)).put("contacto", id);
    }

    // ---- results and reports ----------------------------------------------------------------

    private JSONObject draws(Session s, JSONObject req) throws Exception {
        LocalDate d = date(req, "fecha");
        JSONArray out = new JSONArray();
        JSONArray list = st.results(d);
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            out.put(new JSONObject().put("loteria_id", r.optString("loteria_id")).put("primera", r.optString("primera"))
                    .put("segunda", r.optString("segunda")).put("tercera", r.optString("tercera")));
        }
        return ok(out.length() == 0 ? "No hay resultados del " + DATE.format(d) : "Resultados del " + DATE.format(d))
                .put("sorteos", out);
    }

    /**
     * A seller's sold (not voided) tickets, their prizes and commissions, and recharges, over
     * [from, to]; plus the prizes paid in that range. A play's amount is split evenly among its
     * lotteries for the per-lottery sales and commissions.
     */
    private final class Totals {
        double ventas;
        double premios;
        double comision;
        double recargas;
        double comisionRecargas;
        double pagosPremios;
        final Map<String, double[]> lots = new HashMap<>();       // lottery id -> {ventas, comision, premios}
        final Map<LocalDate, double[]> days = new TreeMap<>();    // day -> {ventas, comision, premios}
        final JSONArray pagos = new JSONArray();                   // [{fecha, monto}] of prizes paid

        Totals(String sellerId, LocalDate from, LocalDate to) throws JSONException {
            for (JSONObject t : st.tickets) {
                if (!t.optString("vendedor").equals(sellerId) || "Anulado".equals(t.optString("estatus"))) {
                    continue;
                }
                if ("Pagado".equals(t.optString("estatus"))
                        && within(LocalDate.parse(t.optString("pagado").substring(0, 10)), from, to)) {
                    pagosPremios += t.optDouble("premio", 0);
                    pagos.put(new JSONObject().put("fecha", DISPLAY.format(LocalDateTime.parse(t.optString("pagado"), STAMP))
                            .substring(0, 16))
                            .put("monto", money(t.optDouble("premio", 0))));
                }
                LocalDate d = Store.dayOf(t);
                if (!within(d, from, to)) {
                    continue;
                }
                double[] day = days.computeIfAbsent(d, k -> new double[3]);
                ventas += t.optDouble("monto", 0);
                day[0] += t.optDouble("monto", 0);
                JSONArray jug = t.optJSONArray("jugadas");
                for (int i = 0; jug != null && i < jug.length(); i++) {
                    String[] ids = jug.getJSONObject(i).optString("loteria").split(",");
                    double share = jug.getJSONObject(i).optDouble("valor", 0) / ids.length;
                    for (String id : ids) {
                        double c = share * st.commissionPct(id) / 100;
                        add(id, share, c, 0);
                        comision += c;
                        day[1] += c;
                    }
                }
                for (Map.Entry<String, Double> e : st.prizes(t, new HashSet<>()).entrySet()) {
                    add(e.getKey(), 0, 0, e.getValue());
                    premios += e.getValue();
                    day[2] += e.getValue();
                }
            }
            for (JSONObject r : st.recharges) {
                if (r.optString("vendedor").equals(sellerId) && r.optInt("estatus") == 1 && within(Store.dayOf(r), from, to)) {
                    recargas += r.optDouble("monto", 0);
                }
            }
            comisionRecargas = recargas * st.rechargeCommissionPct() / 100;
        }

        private void add(String id, double v, double c, double p) {
            double[] a = lots.computeIfAbsent(id, k -> new double[3]);
            a[0] += v;
            a[1] += c;
            a[2] += p;
        }
    }

    /**
     * What REPORTE, CUADRE and BALANCE share: fecha, recargas, ventas, premios, resultado (ventas -
     * premios), resumen_loterias of t and resumen_dias of days (balance = ventas - comision - premios).
     */
    private JSONObject summary(Totals t, Totals days, String msg, String fecha) throws JSONException {
        JSONArray lots = new JSONArray();
        for (JSONObject l : st.lotteries) {
            double[] a = t.lots.get(l.optString("id"));
            if (a != null) {
                lots.put(new JSONObject().put("loteria", l.optString("nombre")).put("ventas", money(a[0]))
                        .put("comision", money(a[1])).put("premios", money(a[2])).put("balance", money(a[0] - a[1] - a[2])));
            }
        }
        JSONArray dayList = new JSONArray();
        for (Map.Entry<LocalDate, double[]> e : days.days.entrySet()) {
            double[] a = e.getValue();
            dayList.put(new JSONObject().put("fecha", DATE.format(e.getKey())).put("ventas", money(a[0]))
                    .put("premios", money(a[2])).put("balance", money(a[0] - a[1] - a[2])));
        }
        return ok(msg).put("fecha", fecha).put("recargas", money(t.recargas)).put("ventas", money(t.ventas))
                .put("premios", money(t.premios)).put("resultado", money(t.ventas - t.premios))
                .put("resumen_loterias", lots).put("resumen_dias", dayList);
    }

    private static boolean nonZero(double v) {
        return Math.abs(v) >= 0.005;
    }

    private static boolean hasRecharges(JSONObject seller, Totals t) {
        return seller.optInt("recargas_enabled", 0) == 1 || nonZero(t.recargas);
    }

    private JSONObject report(Session s, JSONObject req) throws Exception {
        JSONObject seller = seller(s);
        LocalDate[] r = range(req);
        Totals t = new Totals(seller.optString("id"), r[0], r[1]);
        String fecha = r[0].equals(r[1]) ? DATE.format(r[0]) : DATE.format(r[0]) + " - " + DATE.format(r[1]);
        return summary(t, t, "Reporte del " + fecha, fecha)
                .put("comision", money(t.comision)).put("recargas_comision", money(t.comisionRecargas))
                .put("comision_total", money(t.comision + t.comisionRecargas))
                .put("has_recargas", hasRecharges(seller, t));
    }

    /** The seller's entries of deudas[key] ("pagos", "prestamos") dated up to today: [{monto, fecha}]. */
    private JSONArray debts(String key, String sellerId) throws JSONException {
        JSONObject all = st.data.optJSONObject("deudas");
        JSONArray list = all == null ? null : all.optJSONArray(key);
        JSONArray out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            LocalDate d = st.day(e.optString("fecha"));
            if (e.optString("vendedor").equals(sellerId) && d != null && !d.isAfter(st.today())) {
                out.put(new JSONObject().put("monto", money(e.optDouble("monto", 0))).put("fecha", DATE.format(d)));
            }
        }
        return out;
    }

    private static double sum(JSONArray list) {
        double total = 0;
        for (int i = 0; i < list.length(); i++) {
            total += list.optJSONObject(i).optDouble("monto", 0);
        }
        return total;
    }

    /**
     * Today's closing: subtotal = ventas + recargas - premios - comision (sales and recharges),
     * balance = deuda_anterior + subtotal + prestamos - pagos_deudas (loans and payments up to
     * today). resumen_loterias only for the cuadre (the balance screen has no such list);
     * resumen_dias covers the last 7 days for the cuadre and the detailed balance (detallado 1),
     * today alone for the plain balance.
     */
    private JSONObject closing(Session s, boolean lotteries, boolean week) throws Exception {
        JSONObject seller = seller(s);
        String id = seller.optString("id");
        LocalDate today = st.today();
        Totals t = new Totals(id, today, today);
        JSONObject all = st.data.optJSONObject("deudas");
        JSONObject prev = all == null ? null : all.optJSONObject("deuda_anterior");
        double previous = prev == null ? 0 : prev.optDouble(id, 0);
        double loans = sum(debts("prestamos", id));
        double payments = sum(debts("pagos", id));
        double comision = t.comision + t.comisionRecargas;
        double subtotal = t.ventas + t.recargas - t.premios - comision;
        JSONObject o = summary(t, week ? new Totals(id, today.minusDays(6), today) : t, "Cuadre del " + DATE.format(today), DATE.format(today))
                .put("pagos_premios", money(t.pagosPremios)).put("prestamos", money(loans))
                .put("deuda_anterior", money(previous)).put("subtotal", money(subtotal))
                .put("comision_ventas", money(t.comision)).put("comision_recargas", money(t.comisionRecargas))
                .put("pagos_deudas", money(payments)).put("balance", money(previous + subtotal + loans - payments))
                .put("comision", money(comision))
                .put("has_recargas", hasRecharges(seller, t)).put("has_comision_recargas", nonZero(t.comisionRecargas))
                .put("has_comision_ventas", nonZero(t.comision)).put("has_pagos_premios", nonZero(t.pagosPremios))
                .put("has_prestamos", nonZero(loans)).put("has_pagos_deudas", nonZero(payments))
                .put("pagos_premios_list", t.pagos);
        if (!lotteries) {
            o.remove("resumen_loterias");
        }
        return o;
    }

    /** The seller's winning tickets (paid or not) of fecha_desde..fecha_hasta, by default the last 7 days. */
    private JSONObject winners(Session s, JSONObject req) throws Exception {
        String id = seller(s).optString("id");
        LocalDate to = date(req, "fecha_hasta");
        LocalDate from = str(req, "fecha_desde") == null ? to.minusDays(6) : date(req, "fecha_desde");
        if (from.isAfter(to)) {
            throw new Refusal("Rango de fechas inválido: " + DATE.format(from) + " es posterior a " + DATE.format(to));
        }
        JSONArray out = new JSONArray();
        for (JSONObject t : st.tickets) {
            double prize = st.prizeOf(t);
            if (t.optString("vendedor").equals(id) && within(Store.dayOf(t), from, to) && prize > 0) {
                out.put(new JSONObject().put("ticket", t.optString("ticket")).put("valor", money(prize))
                        .put("fecha", DATE.format(Store.dayOf(t))));
            }
        }
        return ok(out.length() + " ticket(s) ganador(es)").put("fecha_desde", DATE.format(from))
                .put("fecha_hasta", DATE.format(to)).put("tickets", out);
    }

    private JSONObject debtPayments(Session s, JSONObject req) throws Exception {
        JSONArray pagos = debts("pagos", seller(s).optString("id"));
        return ok(pagos.length() == 0 ? "No hay pagos registrados" : pagos.length() + " pago(s)").put("pagos", pagos);
    }

    // ---- recharges (HTTP, plus the socket history) ------------------------------------------------

    private String carrierName(String code) {
        JSONObject names = st.rechargeConfig().optJSONObject("companias");
        return names == null ? code : names.optString(code, code);
    }

    private static String phone(String digits) {
        return digits.length() < 7 ? digits
                : "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    private JSONObject rechargeHistory(Session s, JSONObject req) throws Exception {
        String id = seller(s).optString("id");
        LocalDate[] r = range(req);
        JSONArray list = new JSONArray();
        Map<String, Double> sold = new HashMap<>();
        double total = 0;
        for (JSONObject rec : st.recharges) {
            if (rec.optString("vendedor").equals(id) && rec.optInt("estatus") == 1 && within(Store.dayOf(rec), r[0], r[1])) {
                list.put(new JSONObject().put("compania", carrierName(rec.optString("compania")))
                        .put("monto", money(rec.optDouble("monto", 0)))
                        .put("fecha", DISPLAY.format(LocalDateTime.parse(rec.optString("fecha"), STAMP))));
                sold.merge(rec.optString("compania"), rec.optDouble("monto", 0), Double::sum);
                total += rec.optDouble("monto", 0);
            }
        }
        JSONObject ventas = new JSONObject();
        for (String c : CARRIERS) {
            ventas.put(c, (int) Math.round(sold.getOrDefault(c, 0.0)));
        }
        ventas.put("total", money(total))
                .put("comision", money(total * st.rechargeCommissionPct() / 100));
        return ok(list.length() + " recarga(s)").put("recargas", list).put("ventas", ventas);
    }

    /** The seller of an HTTP form (v_id): known, active and with recharges enabled. */
    private JSONObject rechargeSeller(JSONObject form) throws Refusal {
        JSONObject seller = st.sellerById(form.optString("v_id").trim());
        if (seller == null) {
            throw new Refusal("Vendedor desconocido. Inicie sesión de nuevo.");
        }
        if (seller.optInt("estatus", 1) != 1) {
            throw new Refusal("Vendedor inactivo. Comuníquese con la oficina.");
        }
        if (seller.optInt("recargas_enabled", 0) != 1) {
            throw new Refusal("Las recargas no están habilitadas para este vendedor");
        }
        return seller;
    }

    /** Sells a recharge from the seller's balance (cash first, then credit). */
    private JSONObject rechargeNew(Session s, JSONObject f) throws Exception {
        String id = rechargeSeller(f).optString("id");
        String company = f.optString("company").trim().toLowerCase(Locale.ROOT);
        JSONObject names = st.rechargeConfig().optJSONObject("companias");
        if (!CARRIERS.contains(company) || (names != null && !names.has(company))) {
            throw new Refusal("Compañía desconocida: " + company);
        }
        String digits = f.optString("phone").replaceAll("[^0-9]", "");
        int need = company.equals("digicel") || company.equals("natcom") ? 11 : 10;
        if (digits.length() != need) {
            return fail("Teléfono inválido: " + f.optString("phone") + " (debe tener " + need + " dígitos)")
                    .put("error_code", "phone");
        }
        String raw = f.optString("monto").trim();
        double amount = raw.matches("[0-9]{1,9}(\\.[0-9]{1,2})?") ? Double.parseDouble(raw) : -1;
        double min = st.rechargeConfig().optDouble("monto_min", 1);
        double max = st.rechargeConfig().optDouble("monto_max", 1e9);
        if (amount < min || amount > max) {
            return fail((amount < 0 ? "Monto inválido: " + raw + ". " : "") + "El monto debe estar entre $"
                    + money(min) + " y $" + money(max)).put("error_code", "monto");
        }
        double[] bal = st.rechargeBalance(id);
        if (bal[0] + bal[1] < amount - 0.001) {
            return fail("Saldo insuficiente: disponible $" + money(bal[0] + bal[1])).put("error_code", "monto");
        }
        double cash = Math.min(bal[0], amount);
        bal[0] = round2(bal[0] - cash);
        bal[1] = round2(bal[1] - (amount - cash));
        LocalDateTime now = st.now();
        String rid = String.valueOf(++st.rechargeSeq);
        st.recharges.add(new JSONObject().put("id", rid).put("vendedor", id).put("serial", f.optString("d_id"))
                .put("compania", company).put("telefono", digits).put("monto", amount).put("fecha", STAMP.format(now))
                .put("estatus", 1).put("contado", cash).put("credito", round2(amount - cash)));
        JSONObject data = new JSONObject().put("id", rid).put("fecha", DISPLAY.format(now))
                .put("compania", carrierName(company)).put("telefono", phone(digits)).put("monto", money(amount));
        return ok("Recarga de $" + money(amount) + " a " + phone(digits) + " (" + carrierName(company) + ") realizada")
                .put("data", data);
    }

    /** The seller's recharges that can be voided: active and of today. */
    private JSONObject rechargeList(Session s, JSONObject f) throws Exception {
        String id = rechargeSeller(f).optString("id");
        JSONArray list = new JSONArray();
        for (JSONObject r : st.recharges) {
            if (r.optString("vendedor").equals(id) && r.optInt("estatus") == 1 && Store.dayOf(r).equals(st.today())) {
                list.put(new JSONObject().put("id", r.optString("id")).put("compania", carrierName(r.optString("compania")))
                        .put("monto", money(r.optDouble("monto", 0))).put("telefono", phone(r.optString("telefono")))
                        .put("estatus", 1));
            }
        }
        return ok(list.length() == 0 ? "No hay recargas para anular" : list.length() + " recarga(s)").put("list", list);
    }

    /** Voids a recharge of today (balance back); one of another day becomes a request (info). */
    private JSONObject rechargeVoid(Session s, JSONObject f) throws Exception {
        String id = rechargeSeller(f).optString("id");
        String reg = f.optString("reg_id").trim();
        JSONObject rec = null;
        for (JSONObject r : st.recharges) {
            if (r.optString("id").equals(reg) && r.optString("vendedor").equals(id)) {
                rec = r;
            }
        }
        if (rec == null) {
            throw new Refusal("La recarga " + reg + " no existe");
        }
        if (rec.optInt("estatus") != 1) {
            throw new Refusal("La recarga " + reg + " ya está anulada");
        }
        String now = STAMP.format(st.now());
        if (!Store.dayOf(rec).equals(st.today())) {
            if (!rec.has("solicitud_anulacion")) {
                rec.put("solicitud_anulacion", now);
                st.voidRequests.add(new JSONObject().put("tipo", "recarga").put("recarga", reg).put("vendedor", id)
                        .put("serial", f.optString("d_id")).put("fecha", now));
            }
            return fail("La recarga " + reg + " no es de hoy: la solicitud de anulación se envió a la oficina")
                    .put("info", "solicitud");
        }
        double[] bal = st.rechargeBalance(id);
        bal[0] = round2(bal[0] + rec.optDouble("contado", 0));
        bal[1] = round2(bal[1] + rec.optDouble("credito", 0));
        rec.put("estatus", 0).put("anulada", now);
        return ok("Recarga " + reg + " anulada: $" + money(rec.optDouble("monto", 0)) + " devueltos al saldo");
    }

    private JSONObject rechargeBalance(Session s, JSONObject f) throws Exception {
        double[] bal = st.rechargeBalance(rechargeSeller(f).optString("id"));
        return ok("Saldo disponible").put("contado", money(bal[0])).put("credito", money(bal[1]))
                .put("total", money(bal[0] + bal[1]));
    }
}
