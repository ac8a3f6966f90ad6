/*
 * Stand-in for the GEX data API that the study calls, on 127.0.0.1 only. It answers the study's
 * calls from plain JSON files in a data folder (the README describes the layout) and accepts one
 * API key. Start: java gexapi.GexApiServer <port, 0 for a free one> <data folder> <key>
 */
package gexapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts serving in the constructor, so port() is usable at once, and keeps running until stop().
 * Each request is first logged as method and path in a shared list, which callers read and may
 * clear. It is then matched against four routes: the futures conversion, the classic majors
 * history, the current majors, and the classic or state snapshots. The checks run in a fixed
 * order: an unknown route gives 404, a wrong method 405, and a key mismatch 401. The conversion
 * route takes GET and "Bearer " plus the key, while the other routes take POST and "Basic " plus
 * the key. Requests that pass are answered from JSON files under a ticker folder, and a file read
 * or JSON error becomes a 500 with a plain-text body.
 */
public final class GexApiServer {
    private static final String CATEGORY = "full|zero|one";
    private static final String MAJORS_CATEGORY = "gex_(" + CATEGORY + ")";

    private final HttpServer server;
    private final Path data;
    private final String key;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public GexApiServer(int port, Path data, String key) throws IOException {
        this.data = data;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GexApiServer api = new GexApiServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        System.out.println("GEX API stand-in listening on http://127.0.0.1:" + api.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Each request handled, as "METHOD path". */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private record Answer(int status, String body) {
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Answer answer;
        try {
            answer = answer(method, path, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body);
        } catch (IOException | JSONException e) {
            answer = new Answer(500, "Data folder error: " + e.getMessage());
        }
        byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                answer.status() == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(answer.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer answer(String method, String path, String query, String authorization, String body)
            throws IOException {
        String[] s = path.replaceFirst("^/", "").split("/");
        boolean conversion = path.equals("/v2/futures/conversion");
        boolean hist = s.length == 8 && path.startsWith("/v2/motivewave/hist/")
                && s[4].equals("classic") && s[5].matches(MAJORS_CATEGORY) && s[6].equals("majors");
        boolean majors = s.length == 6 && path.startsWith("/v2/motivewave/")
                && s[3].equals("classic") && s[4].matches(MAJORS_CATEGORY) && s[5].equals("majors");
        boolean snapshot = (s.length == 5 || s.length == 6 && s[5].equals("maxchange"))
                && path.startsWith("/v2/motivewave/")
                && (s[3].matches("classic|state") && s[4].matches(CATEGORY)
                        || s.length == 5 && s[3].equals("state") && s[4].matches("gamma|gamma_one"));
        if (!conversion && !hist && !majors && !snapshot) {
            return new Answer(404, "No such route: " + path);
        }
        if (!method.equals(conversion ? "GET" : "POST")) {
            return new Answer(405, "Method not allowed: " + method);
        }
        if (!((conversion ? "Bearer " : "Basic ") + key).equals(authorization)) {
            return new Answer(401, "Invalid or missing API key.");
        }
        if (conversion) {
            return conversion(query);
        }
        String ticker = s[hist ? 3 : 2].toUpperCase(Locale.ROOT);
        if (!Files.isDirectory(data.resolve(ticker))) {
            return new Answer(404, "No data for ticker " + ticker);
        }
        if (hist) {
            return history(ticker, s[5], s[7], body);
        }
        if (majors) {
            Path file = data.resolve(ticker).resolve("classic").resolve(s[4].substring(4) + ".json");
            if (!Files.exists(file)) {
                return new Answer(404, "No classic " + s[4] + " data for " + ticker);
            }
            JSONObject snap = new JSONObject(Files.readString(file));
            return new Answer(200, new JSONObject()
                    .put("timestamp", System.currentTimeMillis() / 1000L)
                    .put("mpos_vol", snap.optDouble("major_pos_vol", 0))
                    .put("mneg_vol", snap.optDouble("major_neg_vol", 0))
                    .put("zero_gamma", snap.optDouble("zero_gamma", 0)).toString());
        }
        Path file = data.resolve(ticker).resolve(s[3]).resolve(s[4] + (s.length == 6 ? ".maxchange" : "") + ".json");
        if (!Files.exists(file)) {
            return new Answer(404, "No data for " + path);
        }
        return new Answer(200, Files.readString(file));
    }

    /** Rows of the ticker's category history with start <= timestamp <= end, with the masked series. */
    private Answer history(String ticker, String category, String mask, String body) throws IOException {
        int bits;
        long start;
        long end;
        try {
            bits = Integer.parseInt(mask);
            JSONObject range = new JSONObject(body);
            start = range.getLong("start");
            end = range.getLong("end");
        } catch (NumberFormatException | JSONException e) {
            return new Answer(400, "Expected a mask and a body {\"start\":s,\"end\":e}.");
        }
        if (bits < 1 || bits > 7) {
            return new Answer(400, "The mask must be 1 to 7.");
        }
        Path file = data.resolve(ticker).resolve("hist").resolve(category + ".json");
        JSONArray rows = Files.exists(file) ? new JSONArray(Files.readString(file)) : new JSONArray();
        String[] series = {"major_pos_vol", "major_neg_vol", "zero_gamma"};
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            long timestamp = row.getLong("timestamp");
            long seconds = timestamp > 100_000_000_000L ? timestamp / 1000L : timestamp;
            if (seconds < start || seconds > end) {
                continue;
            }
            JSONObject kept = new JSONObject().put("timestamp", timestamp);
            for (int b = 0; b < series.length; b++) {
                if ((bits & (1 << b)) != 0 && row.has(series[b])) {
                    kept.put(series[b], row.get(series[b]));
                }
            }
            out.put(kept);
        }
        return new Answer(200, out.toString());
    }

    private Answer conversion(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        Path file = data.resolve("conversions.json");
        JSONArray conversions = Files.exists(file) ? new JSONArray(Files.readString(file)) : new JSONArray();
        for (int i = 0; i < conversions.length(); i++) {
            JSONObject c = conversions.getJSONObject(i);
            if (c.optString("ticker").equalsIgnoreCase(params.get("ticker"))
                    && c.optString("future").equalsIgnoreCase(params.get("future"))
                    && c.optString("model").equalsIgnoreCase(params.get("model"))) {
                JSONObject out = new JSONObject();
                for (String field : new String[] {"future_contract", "multiplier", "additive"}) {
                    out.put(field, c.opt(field));
                }
                return new Answer(200, out.toString());
            }
        }
        return new Answer(404, "No conversion for " + params);
    }
}
