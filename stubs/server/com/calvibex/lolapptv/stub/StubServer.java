// Stand-in for the servers the app reads and that can't be reached here: its own host (home_url,
// url_run, the catalogue, the search and the logos), the update page URL_INFO and the two guide
// pages. It serves stubs/data on 127.0.0.1 and becomes the JVM's http proxy, so every address in
// the app stays as it is and no request leaves the machine.
package com.calvibex.lolapptv.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final Path DATA = Paths.get("stubs", "data");
    private static final String[] CHANNEL_KEYS = {"name", "cid", "img", "progname", "fname", "fromfile"};

    private final HttpServer server;
    private final JSONObject data;
    /** The version code the update page offers; the data file's by default. */
    public volatile int versionCode;
    /** Every request, as host + path + query, in the order it came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StubServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(DATA.resolve("channels.json")), StandardCharsets.UTF_8));
        versionCode = data.getInt("versionCode");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        requests.add(exchange.getRequestHeaders().getFirst("Host") + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        try {
            if (path.equals("/") || path.equals("/run")) {
                body = "<html><body>LOL!TV</body></html>".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/downloads/apps_info.html")) {
                body = ("<html><body><span id=\"LOL!TVvCod\">" + versionCode + "</span></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/category") && query.containsKey("key")) {
                String key = query.get("key");
                boolean hd = key.endsWith("-hd");
                body = channels(hd ? key.substring(0, key.length() - 3) : key, null, hd);
                type = "application/json; charset=utf-8";
            } else if (path.equals("/search") && query.containsKey("q")) {
                body = channels(null, query.get("q").toLowerCase(), "h".equals(query.get("quality")));
                type = "application/json; charset=utf-8";
            } else if (path.startsWith("/logo/")) {
                Path logo = DATA.resolve("logo").resolve(path.substring("/logo/".length())).normalize();
                if (logo.startsWith(DATA.resolve("logo")) && Files.isRegularFile(logo)) {
                    body = Files.readAllBytes(logo);
                    type = "image/png";
                }
            } else if (path.endsWith("/prog_cache.php") || path.equals("/prog.php")) {
                body = guide(query.get("chanel")).getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The channels of a category, or those whose name holds the words, in the app's JSON form. */
    private byte[] channels(String category, String words, boolean hd) throws JSONException {
        JSONArray all = data.getJSONArray("channels");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject channel = all.getJSONObject(i);
            boolean matches = category != null ? category.equals(channel.getString("category"))
                    : channel.getString("name").toLowerCase().contains(words);
            if (matches && channel.getBoolean("hd") == hd) {
                JSONObject item = new JSONObject();
                for (String key : CHANNEL_KEYS) {
                    item.put(key, channel.getString(key));
                }
                found.put(item);
            }
        }
        return found.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The day's schedule from the programme on air now: onair first, then the later ones as time. */
    private String guide(String programme) throws JSONException {
        StringBuilder page = new StringBuilder("<html><body>");
        JSONArray schedule = data.getJSONObject("guide").optJSONArray(programme == null ? "" : programme);
        if (schedule != null) {
            String now = LocalTime.now().toString();
            int onAir = 0;
            while (onAir + 1 < schedule.length() && schedule.getJSONArray(onAir + 1).getString(0).compareTo(now) <= 0) {
                onAir++;
            }
            for (int i = onAir; i < schedule.length(); i++) {
                page.append("<div><span class=\"").append(i == onAir ? "onair" : "time").append("\">")
                        .append(schedule.getJSONArray(i).getString(0)).append("</span><span class=\"prname2\">")
                        .append(schedule.getJSONArray(i).getString(1)).append("</span></div>");
            }
        }
        return page.append("</body></html>").toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
