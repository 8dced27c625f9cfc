/*
 * Stand-in for the election result web service, which can't be had here: a plain HTTP server on
 * 127.0.0.1 serving a data file of made-up districts, wards, candidates, dashboards and results
 * (stubs/election-data.json). The app reaches it unchanged when the JVM's http.proxyHost and
 * http.proxyPort point at it. A POST with no form body gets the message and the four tables; a POST
 * with the form fields dcode, npcode and wcode gets the message and the result rows that match them.
 */
package election;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElectionService {

    public static final Path DATA = Path.of("stubs", "election-data.json");

    private final JSONObject data;
    private final HttpServer server;

    public ElectionService(String json) throws IOException, JSONException {
        data = new JSONObject(json);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public ElectionService() throws IOException, JSONException {
        this(Files.readString(DATA));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply = new JSONObject();
        try {
            reply.put("message", data.get("message"));
            if (body.isEmpty()) {
                for (String table : new String[]{"districts", "wards", "candidates", "dashboards"}) {
                    if (data.has(table)) reply.put(table, data.get(table));
                }
            } else {
                Map<String, String> form = new HashMap<>();
                for (String pair : body.split("&")) {
                    String[] field = pair.split("=", 2);
                    form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                            field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
                }
                JSONArray all = data.getJSONArray("results");
                JSONArray results = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject row = all.getJSONObject(i);
                    if (row.getString("dcode").equals(form.get("dcode"))
                            && row.getString("npcode").equals(form.get("npcode"))
                            && row.getString("wcode").equals(form.get("wcode"))) {
                        results.put(row);
                    }
                }
                reply.put("results", results);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
