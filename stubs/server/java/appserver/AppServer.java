package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the app's own server, which can't be had. The app names hosts such as
 * forum.example and api.example; it reaches this server through the JVM's proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=port()), so requests arrive with absolute URLs and
 * are dispatched on the path and the action query parameter, whatever the host.
 * Every answer is computed from in-memory state that starts from appserver/data.json.
 * The verification code stands in for an SMS gateway: it is printed as "SMS to PHONE: CODE"
 * and can be read with lastCode(phone).
 */
public final class AppServer {
    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final Set<String> errorPages = Collections.synchronizedSet(new HashSet<>());

    private AppServer(Store store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "appserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    public static AppServer start() throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream("/appserver/data.json")) {
            if (in == null) throw new IOException("appserver/data.json is not on the class path");
            return new AppServer(new Store(new JSONObject(new String(readAll(in), StandardCharsets.UTF_8))));
        } catch (JSONException e) {
            throw new IOException("appserver/data.json: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String lastCode(String phone) {
        return store.lastCode(phone);
    }

    /** Reply texts of a thread, oldest first. */
    public List<String> replies(int tid) {
        return store.replies(tid);
    }

    /** Tids a user has favourited, newest first. */
    public List<Integer> favouriteTids(int uid) {
        return store.favouriteTids(uid);
    }

    /** Uids that praise a thread, in the order they did. */
    public List<Integer> praisers(int tid) {
        return store.praisers(tid);
    }

    /** A news flash that reaches the server now: the next tid, the newest. */
    public void addFlash(String title, String from) {
        store.addFlash(title, from);
    }

    public int unreadNotifications(int uid) {
        return store.unreadNotifications(uid);
    }

    public List<String> feedback() {
        return store.feedback();
    }

    /** Comment texts of an article, oldest first. */
    public List<String> comments(int aid) {
        return store.comments(aid);
    }

    public String avatarUrl(int uid) {
        return store.avatarUrl(uid);
    }

    /** The bytes last uploaded as that user's avatar, or null. */
    public byte[] avatarBytes(int uid) {
        return store.avatarBytes(uid);
    }

    /** The next request of that action is answered with an HTTP 500 error page, as a failing server does. */
    public void errorPage(String action) {
        errorPages.add(action);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            Map<String, String> query = parseForm(uri.getRawQuery());
            if (path.equals("/interface.php") && errorPages.remove(query.get("action"))) {
                send(ex, 500, "text/html; charset=utf-8", "<html><body><h1>500 Internal Server Error</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/interface.php")) {
                Map<String, String> fields = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                readBody(ex.getRequestHeaders().getFirst("Content-Type"), body, fields, files);
                String jsonstr = fields.containsKey("jsonstr") ? fields.get("jsonstr") : query.get("jsonstr");
                String answer;
                try {
                    JSONObject p = jsonstr == null || jsonstr.trim().isEmpty() ? new JSONObject() : new JSONObject(jsonstr.trim());
                    answer = store.handle(query.get("action"), p, files);
                } catch (JSONException e) {
                    answer = Store.err("jsonstr不是合法的JSON").toString();
                }
                send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                String name = path.substring(5).replaceAll("\\.(png|jpg|jpeg)$", "");
                byte[] uploaded = store.uploadedImage(name);
                byte[] bytes = uploaded != null ? uploaded : png(name);
                boolean jpeg = bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
                send(ex, 200, jpeg ? "image/jpeg" : "image/png", bytes);
            } else if (path.equals("/price/index.php")) {
                html(ex, store.pricePage(query.getOrDefault("label", "")));
            } else if (path.equals("/portal.php") && "mobile_view".equals(query.get("mod"))) {
                int aid;
                try {
                    aid = Integer.parseInt(query.getOrDefault("aid", ""));
                } catch (NumberFormatException e) {
                    aid = 0;
                }
                html(ex, store.articlePage(aid));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        if (page == null) send(ex, 404, "text/html; charset=utf-8", "<html><body>不存在</body></html>".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- request bodies

    private static void readBody(String contentType, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.contains("x-www-form-urlencoded")) {
            fields.putAll(parseForm(new String(body, StandardCharsets.ISO_8859_1)));
        } else if (type.startsWith("multipart/") || startsWith(body, "--")) {
            parseMultipart(body, param(contentType, "boundary"), fields, files);
        }
    }

    /** Lenient multipart: CRLF or bare LF line ends, boundary from the header or from the first line. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        if (boundary == null || boundary.isEmpty()) {
            int eol = s.indexOf('\n');
            if (!s.startsWith("--") || eol < 0) return;
            boundary = s.substring(2, eol).trim();
        }
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) break;
            int next = s.indexOf(delim, start);
            addPart(s.substring(start, next < 0 ? s.length() : next), fields, files);
            pos = next;
        }
    }

    private static void addPart(String part, Map<String, String> fields, Map<String, byte[]> files) {
        if (part.startsWith("\r\n")) part = part.substring(2);
        else if (part.startsWith("\n")) part = part.substring(1);
        int crlf = part.indexOf("\r\n\r\n"), lf = part.indexOf("\n\n");
        int end, skip;
        if (crlf >= 0 && (lf < 0 || crlf < lf)) {
            end = crlf;
            skip = 4;
        } else if (lf >= 0) {
            end = lf;
            skip = 2;
        } else {
            return;
        }
        String headers = part.substring(0, end), value = part.substring(end + skip);
        if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
        else if (value.endsWith("\n")) value = value.substring(0, value.length() - 1);
        String name = param(headers, "name");
        if (name == null) return;
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        if (param(headers, "filename") != null) files.put(name, bytes);
        else fields.put(name, new String(bytes, StandardCharsets.UTF_8));
    }

    private static String param(String header, String key) {
        if (header == null) return null;
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(header);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.trim(), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static boolean startsWith(byte[] b, String prefix) {
        return new String(b, 0, Math.min(b.length, prefix.length()), StandardCharsets.ISO_8859_1).equals(prefix);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- images

    /** A solid-colour PNG whose colour comes from the name's hash; its size from the name's kind. */
    static byte[] png(String name) {
        int w = 320, h = 240;
        if (name.startsWith("avatar_")) w = h = 96;
        else if (name.endsWith("_s")) w = h = 120;
        else if (name.startsWith("banner")) h = 107;
        int rgb = name.hashCode() & 0xffffff | 0x404040;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
