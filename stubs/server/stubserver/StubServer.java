package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's backend server, which can't be had here: a small working HTTP server.
 * The app posts each tag's params to {@code <address>api/<tag>} (form fields, or multipart when they hold
 * a file). The server keeps what the app sends in tables in memory, answers each tag from them in the JSON
 * shapes that the app reads, and serves uploaded files and the files in {@code stubs/server/files} below
 * the same address. Catalogue data that an operator would enter comes from {@code stubs/server/data/*.json}
 * (an object of tables, each an array of rows). The tags of each part of the app are in the classes beside
 * this one. Start it with {@code mvn -q test-compile exec:java} (port 8765, or the first argument).
 */
public class StubServer {

    /** Answers one tag, or one part of {@code get_data}. */
    public interface Tag {
        JSONObject answer(Request r) throws Exception;
    }

    /** The params of one request; an absent param reads as "". */
    public static class Request {
        public final Map<String, String> params = new LinkedHashMap<>();
        /** The server's address as the app reached it, below which files are served. */
        public String address = "";
        /** Uploaded files: param name to the path below the server's address. */
        public final Map<String, String> files = new LinkedHashMap<>();

        public String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        public boolean has(String key) {
            return params.containsKey(key) || files.containsKey(key);
        }

        /** The uploaded file's path below the address, or "" when none was sent. */
        public String file(String key) {
            String v = files.get(key);
            return v == null ? "" : v;
        }
    }

    private static StubServer running;

    public final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, Tag> tags = new HashMap<>();
    private final Map<String, Tag> dataParts = new LinkedHashMap<>();
    private final File uploads = new File("target/stub-files");
    private final File files = new File("stubs/server/files");
    private int nextId = 1;
    private HttpServer http;

    public StubServer() throws IOException, JSONException {
        reset();
        on("get_data", new Tag() {
            @Override
            public JSONObject answer(Request r) throws Exception {
                JSONObject reply = ok("Data");
                for (Map.Entry<String, Tag> part : dataParts.entrySet()) {
                    if (r.has(part.getKey())) {
                        JSONObject got = part.getValue().answer(r);
                        for (java.util.Iterator<String> it = got.keys(); it.hasNext(); ) {
                            String key = it.next();
                            reply.put(key, got.get(key));
                        }
                    }
                }
                return reply;
            }
        });
        MarketTags.register(this);
        OrderTags.register(this);
        LibraryTags.register(this);
        ConsultationTags.register(this);
        BloodTags.register(this);
        AccountTags.register(this);
        ServiceTags.register(this);
        ServiceAccountTags.register(this);
    }

    /** Empties the tables and loads the catalogue data again. */
    public synchronized void reset() throws IOException, JSONException {
        tables.clear();
        File[] seeds = new File("stubs/server/data").listFiles();
        if (seeds != null) {
            for (File seed : seeds) {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
                for (java.util.Iterator<String> it = data.keys(); it.hasNext(); ) {
                    String table = it.next();
                    JSONArray rows = data.getJSONArray(table);
                    for (int i = 0; i < rows.length(); i++) {
                        table(table).add(rows.getJSONObject(i));
                    }
                }
            }
        }
        nextId = 1000;
    }

    /** The server that {@link #start(int)} started in this process, or null. */
    public static synchronized StubServer running() {
        return running;
    }

    /** Starts a server on the port of this machine's loopback address, once per process. */
    public static synchronized StubServer start(int port) throws IOException, JSONException {
        if (running == null) {
            StubServer s = new StubServer();
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.http.createContext("/", s::handle);
            s.http.start();
            running = s;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Stub server on http://127.0.0.1:" + port + "/");
    }

    public void on(String tag, Tag t) {
        tags.put(tag, t);
    }

    /** The tag's answer as registered so far, for a part of the app that answers the same tag for its own callers. */
    public Tag tag(String tag) {
        return tags.get(tag);
    }

    /** A part of {@code get_data}, answered when the request holds the param {@code key}. */
    public void data(String key, Tag t) {
        dataParts.put(key, t);
    }

    /** The part of {@code get_data} registered so far for the key, to wrap it. */
    public Tag dataPart(String key) {
        return dataParts.get(key);
    }

    // ---- tables ----

    public synchronized List<JSONObject> table(String name) {
        List<JSONObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** Adds the row with a new id under idKey, and returns it. */
    public synchronized JSONObject insert(String table, String idKey, JSONObject row) throws JSONException {
        row.put(idKey, String.valueOf(nextId++));
        table(table).add(row);
        return row;
    }

    /** The first row whose key holds value, or null. */
    public synchronized JSONObject find(String table, String key, String value) {
        for (JSONObject row : table(table)) {
            if (row.optString(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    public synchronized List<JSONObject> where(String table, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (row.optString(key).equals(value)) {
                found.add(row);
            }
        }
        return found;
    }

    /** Whether any of the keys holds the term, ignoring case. */
    public static boolean matches(JSONObject row, String term, String... keys) {
        String t = term.trim().toLowerCase(Locale.ROOT);
        for (String key : keys) {
            if (row.optString(key).toLowerCase(Locale.ROOT).contains(t)) {
                return true;
            }
        }
        return false;
    }

    /** The rows as an array of objects with just these keys, each present ("" when the row has none). */
    public static JSONArray pick(List<JSONObject> rows, String... keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            out.put(pick(row, keys));
        }
        return out;
    }

    public static JSONObject pick(JSONObject row, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : keys) {
            o.put(key, row.optString(key));
        }
        return o;
    }

    public static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("status", "SUCC").put("message", message);
    }

    public static JSONObject err(String message) throws JSONException {
        return new JSONObject().put("status", "ERR").put("message", message);
    }

    /** How the server writes times. */
    static SimpleDateFormat timeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    public static String now() {
        return timeFormat().format(new Date());
    }

    /** The registered user (table clients) with that id, or null. */
    public JSONObject user(String clientId) {
        return find("clients", "clients_id", clientId);
    }

    /** Leaves a notification for the user: its category names the screen that it opens on external_id. */
    public JSONObject notify(String clientId, String category, String header, String body, String externalId) throws JSONException {
        return insert("notifications", "mobile_nots_id", new JSONObject().put("client_id", clientId).put("category", category)
                .put("header", header).put("body", body).put("external_id", externalId).put("timestamp", now()));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                String tag = path.substring("/api/".length());
                Request r = parse(ex);
                JSONObject reply;
                Tag t = tags.get(tag);
                try {
                    synchronized (this) {
                        reply = t == null ? err("Unknown tag " + tag) : t.answer(r);
                    }
                } catch (Exception e) {
                    reply = err("Server error: " + e);
                }
                send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String rel = URLDecoder.decode(path, "UTF-8").replaceFirst("^/+", "");
            for (File dir : new File[]{uploads, files}) {
                File f = new File(dir, rel);
                if (!rel.isEmpty() && !rel.contains("..") && f.isFile()) {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                    return;
                }
            }
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private Request parse(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.address = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
            parseMultipart(body, boundary.getBytes(StandardCharsets.ISO_8859_1), r);
        } else {
            String form = new String(body, StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            for (String src : new String[]{query, form}) {
                if (src == null || src.isEmpty()) {
                    continue;
                }
                for (String pair : src.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    r.params.put(k, v);
                }
            }
        }
        return r;
    }

    private void parseMultipart(byte[] body, byte[] boundary, Request r) throws IOException {
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (name != null) {
                if (filename != null) {
                    String stored = "uploads/" + nextId++ + "_" + filename.replaceAll("[^A-Za-z0-9._-]", "_");
                    File f = new File(uploads, stored);
                    f.getParentFile().mkdirs();
                    Files.write(f.toPath(), content);
                    r.files.put(name, stored);
                } else {
                    r.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String attr) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + attr + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
