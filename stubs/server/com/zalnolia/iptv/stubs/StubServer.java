/*
 * Loopback stand-in (replacement) for the two servers the app talks to, used by the tests and by
 * the README start:
 *  - the IPTV server: Xtream-style /player_api.php and the /live, /movie, /series streams
 *    (plus /hls/ segments), from catalogue.json and media/ in the data folder;
 *  - the app's panel (any path ending in api.php): a licence server stand-in that always refuses
 *    access ("bloqueado"), with the extra fields of panel.json or setPanelExtra.
 * Binds 127.0.0.1 only. Run: java StubServer <port> <dataDir>.
 */
package com.zalnolia.iptv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves, on a loopback port, Xtream-style player_api.php JSON built from catalogue.json, a panel
 * endpoint for any other path ending in api.php, and media files for /hls/ and stream paths, with
 * single byte ranges and HEAD. Every request URI and User-Agent is logged to a list. Panel calls
 * also record the mac parameter and, with diagnostico_update=1, the form-encoded body; getters
 * return copies taken under each list's lock. Panel replies are ok:true for diagnostics and
 * check=fast, otherwise status bloqueado over any extras. Handler exceptions become a 500 reply,
 * and stop ends the server and its threads.
 */
public final class StubServer {
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final File dir;
    private final JSONObject cat;
    private final String user, pass;
    private volatile JSONObject panelExtra;
    private volatile boolean log;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> diags = Collections.synchronizedList(new ArrayList<>());
    private final List<String> macs = Collections.synchronizedList(new ArrayList<>());

    private StubServer(int port, File dataDir) throws IOException, JSONException {
        dir = dataDir;
        cat = new JSONObject(read(new File(dir, "catalogue.json")));
        user = cat.getString("username");
        pass = cat.getString("password");
        File panel = new File(dir, "panel.json");
        if (panel.isFile()) panelExtra = new JSONObject(read(panel));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static StubServer start(int port, File dataDir) {
        try {
            return new StubServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public String panelUrl() { return baseUrl() + "/api.php?mac="; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public List<String> requests() { return copy(requests); }

    public List<Map<String, String>> diagnosticUpdates() { return copy(diags); }

    public List<String> panelMacs() { return copy(macs); }

    public void setPanelExtra(String jsonObject) {
        try {
            panelExtra = jsonObject == null ? null : new JSONObject(jsonObject);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "stubs/data"));
        s.log = true;
        System.out.println("IPTV server: " + s.baseUrl() + " (user " + s.user + ", pass " + s.pass + ")");
        System.out.println("Panel URL:   " + s.panelUrl());
    }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        String entry = ex.getRequestURI() + " UA=" + ex.getRequestHeaders().getFirst("User-Agent");
        requests.add(entry);
        if (log) System.out.println(ex.getRequestMethod() + " " + entry);
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (path.endsWith("/player_api.php")) json(ex, api(q));
            else if (path.endsWith("api.php")) panel(ex, q);
            else if (path.startsWith("/hls/") && path.substring(5).matches("[\\w.-]+"))
                serve(ex, new File(media("m3u8").getParentFile(), path.substring(5)));
            else serve(ex, stream(path));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), 0, -1);
        } finally {
            ex.close();
        }
    }

    // ---- player_api.php ----

    private Object api(Map<String, String> q) throws JSONException {
        if (!user.equals(q.get("username")) || !pass.equals(q.get("password")))
            return new JSONObject().put("user_info", new JSONObject().put("auth", 0));
        String c = q.get("category_id");
        switch (q.getOrDefault("action", "")) {
            case "": return new JSONObject().put("user_info", new JSONObject().put("username", user)
                    .put("password", pass).put("auth", 1).put("status", "Active"));
            case "get_live_categories": return cat.getJSONArray("live_categories");
            case "get_vod_categories": return cat.getJSONArray("vod_categories");
            case "get_series_categories": return cat.getJSONArray("series_categories");
            case "get_live_streams": return list("live", c);
            case "get_vod_streams": return list("movies", c);
            case "get_series": return list("series", c);
            case "get_vod_info": return vodInfo(find("movies", "stream_id", q.get("vod_id")));
            case "get_series_info": return seriesInfo(find("series", "series_id", q.get("series_id")));
            case "get_short_epg": return epg(find("live", "stream_id", q.get("stream_id")), q.get("limit"));
            default: return new JSONArray();
        }
    }

    private JSONArray list(String kind, String categoryId) throws JSONException {
        JSONArray in = cat.getJSONArray(kind), out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject o = in.getJSONObject(i);
            if (categoryId != null && !categoryId.equals(o.optString("category_id"))) continue;
            JSONObject r = new JSONObject(o.toString());
            for (String k : new String[]{"epg", "info", "episodes", "added_days_ago", "modified_days_ago"}) r.remove(k);
            r.put("num", i + 1).put("added", ago(o, "added_days_ago"));
            if (kind.equals("series")) {
                int n = 0;
                JSONObject eps = o.getJSONObject("episodes");
                for (Iterator<String> it = eps.keys(); it.hasNext(); ) n += eps.getJSONArray(it.next()).length();
                r.put("last_modified", ago(o, "modified_days_ago")).put("episode_count", n);
            } else {
                r.put("stream_type", kind.equals("live") ? "live" : "movie").put("stream_icon", o.optString("stream_icon"))
                        .put("custom_sid", "").put("direct_source", "");
                if (kind.equals("live")) r.put("tv_archive", 0).put("tv_archive_duration", 0);
            }
            out.put(r);
        }
        return out;
    }

    private JSONObject vodInfo(JSONObject m) throws JSONException {
        if (m == null) return new JSONObject();
        JSONObject info = new JSONObject(m.getJSONObject("info").toString())
                .put("name", m.getString("name")).put("rating", m.optString("rating"));
        JSONObject data = new JSONObject().put("stream_id", m.get("stream_id")).put("name", m.getString("name"))
                .put("added", ago(m, "added_days_ago")).put("category_id", m.optString("category_id"))
                .put("container_extension", m.getString("container_extension"));
        return new JSONObject().put("info", info).put("movie_data", data);
    }

    private JSONObject seriesInfo(JSONObject s) throws JSONException {
        if (s == null) return new JSONObject();
        JSONObject info = new JSONObject(s.getJSONObject("info").toString()).put("name", s.getString("name"))
                .put("cover", s.optString("cover")).put("rating", s.optString("rating"))
                .put("category_id", s.optString("category_id"));
        return new JSONObject().put("info", info).put("episodes", s.getJSONObject("episodes"));
    }

    private JSONObject epg(JSONObject ch, String limit) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject e = ch == null ? null : ch.optJSONObject("epg");
        if (e != null) {
            int slot = e.getInt("slot_minutes"), n = limit == null ? 4 : Integer.parseInt(limit);
            JSONArray titles = e.getJSONArray("titles");
            LocalDateTime now = LocalDateTime.now();
            int first = (now.getHour() * 60 + now.getMinute()) / slot;
            LocalDateTime start = now.toLocalDate().atStartOfDay().plusMinutes((long) first * slot);
            for (int i = 0; i < n; i++) {
                LocalDateTime s = start.plusMinutes((long) i * slot), f = s.plusMinutes(slot);
                String title = titles.getString((first + i) % titles.length());
                out.put(new JSONObject().put("id", String.valueOf(first + i)).put("epg_id", "1")
                        .put("title", b64(title)).put("lang", "pt").put("start", FMT.format(s)).put("end", FMT.format(f))
                        .put("description", b64(title + " no " + ch.getString("name") + "."))
                        .put("channel_id", ch.optString("epg_channel_id"))
                        .put("start_timestamp", String.valueOf(epoch(s))).put("stop_timestamp", String.valueOf(epoch(f))));
            }
        }
        return new JSONObject().put("epg_listings", out);
    }

    private JSONObject find(String kind, String idKey, String id) throws JSONException {
        JSONArray a = cat.getJSONArray(kind);
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optString(idKey).equals(id)) return a.getJSONObject(i);
        return null;
    }

    private static String ago(JSONObject o, String key) {
        return String.valueOf(System.currentTimeMillis() / 1000 - o.optLong(key) * 86400L);
    }

    private static long epoch(LocalDateTime t) { return t.atZone(ZoneId.systemDefault()).toEpochSecond(); }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    // ---- streams: /live|movie|series/<user>/<pass>/<id>.<ext> ----

    private File stream(String path) throws JSONException {
        String[] p = path.split("/");
        int dot = p.length == 5 ? p[4].lastIndexOf('.') : -1;
        if (dot <= 0 || !user.equals(p[2]) || !pass.equals(p[3])) return null;
        String id = p[4].substring(0, dot), ext = p[4].substring(dot + 1), want = null;
        if (p[1].equals("live") && find("live", "stream_id", id) != null) want = ext.equals("m3u8") ? "m3u8" : "ts";
        JSONObject movie = p[1].equals("movie") ? find("movies", "stream_id", id) : null;
        if (movie != null) want = movie.getString("container_extension");
        if (p[1].equals("series")) {
            JSONArray all = cat.getJSONArray("series");
            for (int i = 0; i < all.length(); i++) {
                JSONObject eps = all.getJSONObject(i).getJSONObject("episodes");
                for (Iterator<String> it = eps.keys(); it.hasNext(); ) {
                    JSONArray season = eps.getJSONArray(it.next());
                    for (int j = 0; j < season.length(); j++)
                        if (season.getJSONObject(j).optString("id").equals(id))
                            want = season.getJSONObject(j).getString("container_extension");
                }
            }
        }
        return ext.equals(want) ? media(ext) : null;
    }

    private File media(String ext) throws JSONException {
        String f = cat.getJSONObject("files").optString(ext, "");
        return f.isEmpty() ? null : new File(dir, f);
    }

    private void serve(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8), 0, -1);
            return;
        }
        byte[] b = Files.readAllBytes(f.toPath());
        long len = b.length, from = 0, to = len - 1;
        int code = 200;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            if (m.group(1).isEmpty()) from = Math.max(0, len - Long.parseLong(m.group(2)));
            else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "text/plain", new byte[0], 0, 0);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        String n = f.getName();
        String type = n.endsWith(".ts") ? "video/mp2t" : n.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : n.endsWith(".mkv") ? "video/x-matroska" : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(ex, code, type, b, (int) from, (int) (to - from + 1));
    }

    // ---- panel: api.php ----

    private void panel(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        if (q.containsKey("mac")) macs.add(q.get("mac"));
        JSONObject r = new JSONObject().put("ok", true);
        if ("1".equals(q.get("diagnostico_update"))) {
            diags.add(Collections.unmodifiableMap(
                    form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        } else if (!"fast".equals(q.get("check"))) {
            r = new JSONObject().put("mensagem", "Dispositivo nao autorizado (servidor de teste)");
            JSONObject extra = panelExtra;
            if (extra != null)
                for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                    String k = it.next();
                    r.put(k, extra.get(k));
                }
            r.put("status", "bloqueado"); // always refuses, whatever the extras say
        }
        json(ex, r);
    }

    // ---- HTTP helpers ----

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, Object o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        send(ex, 200, "application/json; charset=utf-8", b, 0, b.length);
    }

    /** n = -1 sends the whole array. HEAD gets the headers only, with the Content-Length set by hand. */
    private static void send(HttpExchange ex, int code, String type, byte[] b, int off, int n) throws IOException {
        if (n < 0) n = b.length - off;
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, n == 0 ? -1 : n);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b, off, n);
        }
    }
}
