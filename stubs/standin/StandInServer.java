// Stand-in for the servers that the app talks to and that can't be had here: the ANSS API
// (/api/main.php?action=...), the weather API, the time zone API and the weather icons. It answers
// from servers.json beside it by the request's path and query, whatever the host, so the app
// reaches it unchanged when the JVM's HTTP proxy (http.proxyHost, http.proxyPort) points at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    private static final String[] CONSENT_FIELDS = {"value", "udid", "device_model", "device_name", "app_version", "time"};

    /** Every request's URI, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The query of every consent that was recorded. */
    public final List<Map<String, String>> consents = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final JSONArray cities;
    private final byte[] icon;
    private final HttpServer server;

    /** Starts serving on 127.0.0.1 at the port (0 for any free one). */
    public StandInServer(int port) throws IOException, JSONException {
        String dir = "stubs/standin/";
        cities = new JSONObject(new String(Files.readAllBytes(Paths.get(dir + "servers.json")), StandardCharsets.UTF_8)).getJSONArray("cities");
        icon = Files.readAllBytes(Paths.get(dir + "icon.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String path = uri.getPath();
        JSONObject answer;
        try {
            answer = path.endsWith("/main.php") ? api(query) : path.endsWith("/weather") ? weather(query)
                    : path.endsWith("/get-time-zone") ? timeZone(query) : null;
        } catch (JSONException ex) {
            answer = null;
        }
        boolean isIcon = path.startsWith("/img/w/");
        byte[] body = isIcon ? icon : (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        int status = isIcon || answer != null ? 200 : 404;
        String type = isIcon ? "image/png" : "application/json";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject api(Map<String, String> query) throws JSONException {
        String action = String.valueOf(query.get("action"));
        if (action.equals("get_cities")) {
            JSONArray data = new JSONArray();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                JSONObject entry = new JSONObject();
                for (String key : new String[]{"id", "name", "address", "lat", "lon", "population"}) {
                    entry.put(key, city.get(key));
                }
                data.put(entry);
            }
            return status("pass").put("data", data);
        }
        if (action.equals("iagree")) {
            for (String field : CONSENT_FIELDS) {
                if (query.get(field) == null || query.get(field).isEmpty()) {
                    return status("fail").put("message", "missing " + field);
                }
            }
            consents.add(query);
            return status("pass");
        }
        String list = action.equals("get_banking") ? "banks" : action.equals("get_entertainment") ? "places"
                : action.equals("get_transport") ? "transports" : null;
        if (list == null) {
            return status("fail").put("message", "unknown action");
        }
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getString("id").equals(query.get("city_id"))) {
                return status("pass").put("data", cities.getJSONObject(i).getJSONArray(list));
            }
        }
        return status("fail").put("message", "unknown city");
    }

    private JSONObject weather(Map<String, String> query) throws JSONException {
        JSONObject city = nearest(query.get("lat"), query.get("lon"));
        if (city == null) {
            return new JSONObject().put("cod", "400").put("message", "wrong latitude or longitude");
        }
        JSONObject answer = new JSONObject(city.getJSONObject("weather").toString());
        return answer.put("cod", 200);
    }

    private JSONObject timeZone(Map<String, String> query) throws JSONException {
        JSONObject city = nearest(query.get("lat"), query.get("lng"));
        if (city == null) {
            return status("FAILED").put("message", "wrong latitude or longitude");
        }
        return status("OK").put("zoneName", city.getString("zoneName"));
    }

    /** The city closest to lat/lon, or null when either is missing or not a number. */
    private JSONObject nearest(String lat, String lon) throws JSONException {
        double latitude, longitude;
        try {
            latitude = Double.parseDouble(lat);
            longitude = Double.parseDouble(lon);
        } catch (NullPointerException | NumberFormatException ex) {
            return null;
        }
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            double dLat = city.getDouble("lat") - latitude;
            double dLon = Math.abs(city.getDouble("lon") - longitude);
            dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians(latitude));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = city;
            }
        }
        return best;
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
