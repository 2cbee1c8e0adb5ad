/*
 * Stand-in for the lottery server (TCP socket, port 17000, plus the APK download on 19000) and
 * for the recharge service (HTTP, port 18000), all on 127.0.0.1. It starts alone (main: type a
 * JSON line on standard input to push it to every terminal) or from the tests (new, start, push,
 * the getters, stop). Answers are computed from the data file (data.json) and from what earlier
 * requests stored in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryServer {

    public static final int SOCKET_PORT = 17000;
    public static final int HTTP_PORT = 18000;
    public static final int APK_PORT = 19000;

    /** One terminal connection; a terminal (serial) may hold several. */
    static final class Session {
        final int id;
        final Socket socket;
        private final OutputStream out;
        volatile String serial;
        volatile String sellerId;

        Session(int id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void write(String line) throws IOException {
            out.write(line.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private final Store store;
    private final Actions actions;
    private final int wantedSocketPort;
    private final int wantedApkPort;
    private final int wantedHttpPort;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger sessionIds = new AtomicInteger();
    private ServerSocket socketServer;
    private ServerSocket apkServer;
    private HttpServer httpServer;
    private ExecutorService pool;
    private volatile boolean running;

    public LotteryServer(File dataFile) throws IOException {
        this(dataFile, SOCKET_PORT, APK_PORT, HTTP_PORT);
    }

    /** Ports 0 pick free ones; read them back with the getters after start(). */
    public LotteryServer(File dataFile, int socketPort, int apkPort, int httpPort) throws IOException {
        try {
            store = new Store(dataFile);
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        actions = new Actions(store);
        wantedSocketPort = socketPort;
        wantedApkPort = apkPort;
        wantedHttpPort = httpPort;
    }

    // ---- lifecycle ------------------------------------------------------------------------------

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        InetAddress lo = InetAddress.getLoopbackAddress();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        socketServer = new ServerSocket();
        socketServer.setReuseAddress(true);
        socketServer.bind(new InetSocketAddress(lo, wantedSocketPort));
        apkServer = new ServerSocket();
        apkServer.setReuseAddress(true);
        apkServer.bind(new InetSocketAddress(lo, wantedApkPort));
        httpServer = HttpServer.create(new InetSocketAddress(lo, wantedHttpPort), 0);
        httpServer.createContext("/recargas/pos/", this::recharges);
        httpServer.setExecutor(pool);
        httpServer.start();
        running = true;
        pool.execute(() -> acceptLoop(socketServer, this::serveTerminal));
        pool.execute(() -> acceptLoop(apkServer, this::serveApk));
        log("listening on 127.0.0.1: socket " + getSocketPort() + ", apk " + getApkPort()
                + ", http " + getHttpPort() + " (data " + store.dataFile + ")");
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        closeQuietly(socketServer);
        closeQuietly(apkServer);
        httpServer.stop(0);
        for (Session s : sessions) {
            closeQuietly(s.socket);
        }
        sessions.clear();
        pool.shutdownNow();
        try {
            // a closed server socket lets go of its port only when its accept thread wakes up
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("stopped");
    }

    public int getSocketPort() {
        return socketServer == null ? wantedSocketPort : socketServer.getLocalPort();
    }

    public int getApkPort() {
        return apkServer == null ? wantedApkPort : apkServer.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer == null ? wantedHttpPort : httpServer.getAddress().getPort();
    }

    /** Replaces the clock (the time seen by lottery hours, ticket dates and the login date). */
    public void setClock(Clock clock) {
        store.clock = clock;
    }

    private interface Client {
        void serve(Socket socket) throws IOException;
    }

    private void acceptLoop(ServerSocket server, Client client) {
        while (running) {
            try {
                Socket socket = server.accept();
                pool.execute(() -> {
                    try {
                        client.serve(socket);
                    } catch (IOException e) {
                        log("connection error: " + e.getMessage());
                    } finally {
                        closeQuietly(socket);
                    }
                });
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e.getMessage());
                }
            }
        }
    }

    // ---- terminal socket ------------------------------------------------------------------------

    /** Messages end at a '|' outside a JSON string. */
    private void serveTerminal(Socket socket) throws IOException {
        Session s = new Session(sessionIds.incrementAndGet(), socket);
        sessions.add(s);
        log("#" + s.id + " connected from " + socket.getRemoteSocketAddress());
        try {
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder buf = new StringBuilder();
            boolean inString = false;
            boolean escape = false;
            char[] chunk = new char[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                for (int i = 0; i < n; i++) {
                    char c = chunk[i];
                    if (inString) {
                        if (escape) {
                            escape = false;
                        } else if (c == '\\') {
                            escape = true;
                        } else if (c == '"') {
                            inString = false;
                        }
                    } else if (c == '|') {
                        onMessage(s, buf.toString());
                        buf.setLength(0);
                        continue;
                    } else if (c == '"') {
                        inString = true;
                    }
                    buf.append(c);
                }
            }
        } finally {
            sessions.remove(s);
            log("#" + s.id + " closed" + (s.serial == null ? "" : " (" + shortId(s.serial) + ")"));
        }
    }

    private void onMessage(Session s, String text) {
        String t = text.trim();
        if (t.isEmpty()) {
            return;
        }
        JSONObject req;
        try {
            Object v = new org.json.JSONTokener(t).nextValue();
            if (!(v instanceof JSONObject)) {
                throw new JSONException("not an object");
            }
            req = (JSONObject) v;
        } catch (JSONException | RuntimeException e) {
            log("#" + s.id + " <- bad message: " + clip(t));
            reply(s, "APP_ERROR", error("Mensaje inválido"));
            return;
        }
        String action = req.optString("action", "").trim();
        String serial = req.optString("serial", "").trim();
        if (!serial.isEmpty()) {
            s.serial = serial;
        }
        if ("PACKET_INCOMPLETE".equals(action)) {
            return;
        }
        log("#" + s.id + " <- " + clip(t));
        JSONObject answer;
        synchronized (store) {
            store.lastRequests.put(action, req);
            store.notifyAll();
            try {
                answer = action.isEmpty() ? error("Falta la acción") : actions.handle(action, s, req);
            } catch (Store.Refusal r) {
                answer = error(r.getMessage());
            } catch (Exception e) {
                answer = error("Error en el servidor: " + e);
            }
        }
        if (answer == null) {
            return;
        }
        if (Actions.SILENT.contains(action)) {
            log("#" + s.id + " (no reply) " + clip(answer.toString()));
        } else {
            reply(s, action.isEmpty() ? "APP_ERROR" : action, answer);
        }
    }

    private static JSONObject error(String msg) {
        try {
            return Actions.fail(msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends {action, ...answer} as one "json|\n" line. */
    private void reply(Session s, String action, JSONObject answer) {
        try {
            JSONObject out = new JSONObject().put("action", action);
            for (String k : keys(answer)) {
                if (!"action".equals(k)) {
                    out.put(k, answer.get(k));
                }
            }
            send(s, out);
        } catch (JSONException e) {
            log("#" + s.id + " reply failed: " + e.getMessage());
        }
    }

    private boolean send(Session s, JSONObject msg) {
        // '|' can only occur inside JSON strings, where \u007c means the same character.
        String json = msg.toString().replace("|", "\\u007c");
        log("#" + s.id + " -> " + clip(json));
        try {
            s.write(json + "|\n");
            return true;
        } catch (IOException e) {
            log("#" + s.id + " write failed: " + e.getMessage());
            closeQuietly(s.socket);
            return false;
        }
    }

    // ---- push -------------------------------------------------------------------------------------

    /** Sends a message (it must carry "action") to every connected socket; returns how many. */
    public int push(JSONObject msg) {
        return push(null, msg);
    }

    /** Like push(msg), but only to the sockets of one terminal serial (null = all). */
    public int push(String serial, JSONObject msg) {
        if (msg == null || msg.optString("action", "").isEmpty()) {
            throw new IllegalArgumentException("push needs a JSON object with an action");
        }
        int count = 0;
        for (Session s : sessions) {
            if ((serial == null || serial.equals(s.serial)) && send(s, msg)) {
                count++;
            }
        }
        return count;
    }

    // ---- APK download and HTTP ----------------------------------------------------------------

    /** Waits for {"action":"DL_APK"}| (or up to 10 s), then writes the APK and closes. */
    private void serveApk(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        StringBuilder req = new StringBuilder();
        try {
            InputStream in = socket.getInputStream();
            int b;
            while (req.length() < 4096 && (b = in.read()) != -1 && b != '|') {
                req.append((char) b);
            }
        } catch (SocketTimeoutException e) {
            // answer anyway
        }
        File apk = apkFile();
        log("apk <- " + clip(req.toString()) + " -> " + apk + (apk.isFile() ? " (" + apk.length() + " bytes)" : " missing"));
        if (apk.isFile()) {
            OutputStream out = socket.getOutputStream();
            Files.copy(apk.toPath(), out);
            out.flush();
        }
    }

    /** The "apk" path of the data file, relative to the data file's folder. */
    public File apkFile() {
        File f = new File(store.data.optString("apk", "app.apk"));
        return f.isAbsolute() ? f : new File(store.dataFile.getParentFile(), f.getPath());
    }

    /**
     * /recargas/pos/{new,list,void,saldo}: the form fields (query and urlencoded body) go to
     * Actions.http; every answer is HTTP 200 + JSON (refusals too), an unknown path 404.
     */
    private void recharges(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer;
        try {
            JSONObject form = new JSONObject();
            for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            log("http <- " + path + " " + clip(form.toString()));
            synchronized (store) {
                store.lastRequests.put(path, form);
                store.notifyAll();
                try {
                    answer = actions.http(path, form);
                } catch (Store.Refusal r) {
                    answer = Actions.fail(r.getMessage());
                } catch (Exception e) {
                    answer = Actions.fail("Error en el servidor: " + e);
                }
            }
            if (answer == null) {
                status = 404;
                answer = Actions.fail("Servicio desconocido: " + path);
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer = error("Solicitud inválida: " + e.getMessage());
        }
        httpReply(ex, status, answer);
    }

    private void httpReply(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        log("http " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + clip(json.toString()));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- what tests can read ----------------------------------------------------------------

    /** The last request of an action (with serial) or of an HTTP path ("/recargas/pos/new": its form), or null. */
    public JSONObject getLastRequest(String action) {
        synchronized (store) {
            return copy(store.lastRequests.get(action));
        }
    }

    /** Waits until a request of that action has been received (any time since start). */
    public JSONObject awaitRequest(String action, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (store) {
            while (!store.lastRequests.containsKey(action)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                store.wait(left);
            }
            return copy(store.lastRequests.get(action));
        }
    }

    public void clearRequests() {
        synchronized (store) {
            store.lastRequests.clear();
        }
    }

    public List<JSONObject> getTickets() {
        synchronized (store) {
            return copies(store.tickets);
        }
    }

    public List<JSONObject> getNotifications() {
        synchronized (store) {
            return copies(store.notifications);
        }
    }

    /** Recharges sold over HTTP: {id, vendedor, serial, compania, telefono, monto, fecha, estatus 1|0, ...}. */
    public List<JSONObject> getRecharges() {
        synchronized (store) {
            return copies(store.recharges);
        }
    }

    /** Void requests sent to the office: {tipo "ticket"|"recarga", ticket/barcode or recarga, vendedor, fecha}. */
    public List<JSONObject> getVoidRequests() {
        synchronized (store) {
            return copies(store.voidRequests);
        }
    }

    /** A seller's recharge balance {contado, credito} (the data's amounts until the first sale). */
    public JSONObject getRechargeBalance(String sellerId) {
        synchronized (store) {
            double[] b = store.rechargeBalance(sellerId);
            try {
                return new JSONObject().put("contado", b[0]).put("credito", b[1]);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A seller's contacts as [{id, name}]. */
    public List<JSONObject> getContacts(String sellerId) {
        synchronized (store) {
            List<JSONObject> out = new ArrayList<>();
            for (Map.Entry<String, String> e : store.contactsOf(sellerId).entrySet()) {
                try {
                    out.add(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
                } catch (JSONException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            return out;
        }
    }

    /** CONFIG_APP values of one terminal. */
    public Map<String, Object> getTerminalConfig(String serial) {
        synchronized (store) {
            Map<String, Object> m = store.terminalConfig.get(serial);
            return m == null ? new LinkedHashMap<>() : new LinkedHashMap<>(m);
        }
    }

    /** theme, theme_bg, avatar, app_icon of one seller. */
    public Map<String, String> getSellerSettings(String sellerId) {
        synchronized (store) {
            return new LinkedHashMap<>(store.settingsOf(sellerId));
        }
    }

    /** Registers a terminal as APP_REGISTER_DEVICE with the right key would. */
    public void registerTerminal(String serial) {
        synchronized (store) {
            store.terminals.add(serial);
        }
    }

    /** The seller id the serial logged in as, or null. */
    public String getSellerOf(String serial) {
        synchronized (store) {
            return store.serialSellers.get(serial);
        }
    }

    /** Sets a company field (app_version, app_autoupdate...) as the office would; the next login sends it. */
    public void putCompany(String key, Object value) {
        synchronized (store) {
            try {
                store.company.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public String getSellerPassword(String sellerId) {
        synchronized (store) {
            JSONObject s = store.sellerById(sellerId);
            return s == null ? null : s.optString("clave");
        }
    }

    public int getConnectionCount() {
        return sessions.size();
    }

    // ---- small helpers ------------------------------------------------------------------------

    private static JSONObject copy(JSONObject o) {
        try {
            return o == null ? null : new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) {
            out.add(copy(o));
        }
        return out;
    }

    private static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        JSONArray names = o.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            out.add(names.optString(i));
        }
        return out;
    }

    private static String clip(String s) {
        String one = s.replace('\n', ' ').replace('\r', ' ');
        return one.length() <= 300 ? one : one.substring(0, 300) + "...(" + one.length() + ")";
    }

    private static String shortId(String serial) {
        return serial.length() <= 8 ? serial : serial.substring(0, 8);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    static void log(String line) {
        System.err.println("[stubserver] " + line);
    }

    // ---- main ---------------------------------------------------------------------------------

    /** Starts with args[0] or stubs/server/data.json; each stdin line is pushed to all terminals. */
    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data.json");
        LotteryServer server = new LotteryServer(data);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                int n = server.push(new JSONObject(line));
                log("pushed to " + n + " socket(s)");
            } catch (JSONException | IllegalArgumentException e) {
                log("not pushed (" + e.getMessage() + "): " + clip(line));
            }
        }
        // Standard input closed (e.g. started in the background): keep serving.
        new CountDownLatch(1).await();
    }
}
