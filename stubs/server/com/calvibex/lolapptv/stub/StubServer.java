// Stand-in for the servers the app reads and that can't be reached here: its own host (home_url,
// url_run, the catalogue, the search and the logos), the update page URL_INFO and the two guide
// pages. It serves stubs/data on 127.0.0.1 and becomes the JVM's http proxy, so every address in
// the app stays as it is and no request leaves the machine. It reads the request line as UTF-8,
// as the app sends a search typed in Cyrillic, on a plain socket: the JDK's HttpServer refuses
// such a request target.
package com.calvibex.lolapptv.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final Path DATA = Paths.get("stubs", "data");
    private static final String[] CHANNEL_KEYS = {"name", "cid", "img", "progname", "fname", "fromfile"};

    private final ServerSocket server;
    private final JSONObject data;
    /** The version code the update page offers, as its text; the data file's by default. */
    public volatile String versionCode;
    /** Milliseconds each answer waits, for a slow server. */
    public volatile long delay;
    /** Every request, as host + path + query, in the order it came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StubServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(DATA.resolve("channels.json")), StandardCharsets.UTF_8));
        versionCode = data.getString("versionCode");
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "StubServer");
        acceptor.setDaemon(true);
        acceptor.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Takes connections until stop(), a thread each. */
    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> handle(socket), "StubServer connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Answers one request, then closes the connection. */
    private void handle(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            String host = null;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Host")) {
                    host = header.substring(colon + 1).trim();
                }
            }
            if (requestLine.length < 2) {
                return;
            }
            // Through a proxy the target is absolute: http://host/path?query.
            String target = requestLine[1].replaceFirst("^[a-zA-Z]+://[^/]*", "");
            int mark = target.indexOf('?');
            String path = mark < 0 ? target : target.substring(0, mark);
            String rawQuery = mark < 0 ? null : target.substring(mark + 1);
            requests.add(host + target);
            Thread.sleep(delay);
            respond(socket.getOutputStream(), path, query(rawQuery));
        } catch (IOException | JSONException | InterruptedException e) {
            // the connection closes with no answer
        }
    }

    /** A line of the request up to CRLF, read as UTF-8; at the end of the stream, what there is. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private void respond(OutputStream out, String path, Map<String, String> query) throws IOException, JSONException {
        byte[] body = null;
        String type = "text/html; charset=utf-8";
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
        String head = (body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        if (body != null) {
            out.write(body);
        }
        out.flush();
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
                    // A key the data leaves out is left out of the answer too.
                    item.put(key, channel.opt(key));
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
