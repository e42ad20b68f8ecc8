/*
 * Stand-in for the ad network's HTTP API (SADView.URL_GET_AD and SADView.URL_INSTALL), which can't be had here.
 * It serves the two endpoints the library calls on 127.0.0.1 with the JDK's HTTP server; the banners come from
 * stubs/ads.json, keyed by language. The library's URLs stay as they are: start() points the JVM's standard proxy
 * settings at this server, which takes the proxy-form request and routes it by path.
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

public class AdNetworkStub {

    /** Every request received, as its URI: the test's and the start's view of what the library asked. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final JSONObject ads;
    private final HttpServer server;

    private AdNetworkStub() throws IOException, JSONException {
        ads = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/ads.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ad/get/", this::handle);
        server.createContext("/ad/install/", this::handle);
        server.start();
    }

    public static AdNetworkStub start() throws IOException, JSONException {
        AdNetworkStub stub = new AdNetworkStub();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        byte[] body;
        try {
            body = answer(exchange.getHttpContext().getPath(), query).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> query) throws JSONException {
        String appId = query.getOrDefault("aid", "");
        if (path.equals("/ad/install/")) {
            String deviceId = query.getOrDefault("did", "");
            if (appId.isEmpty() || deviceId.isEmpty()) {
                return new JSONObject().put("error", "aid and did are required");
            }
            return new JSONObject().put("data", new JSONObject().put("aid", appId).put("did", deviceId));
        }
        if (appId.isEmpty()) {
            return new JSONObject().put("error", "aid is required");
        }
        JSONObject place = ads.optJSONObject(query.getOrDefault("l", ""));
        return new JSONObject().put("data", place != null ? place : new JSONObject().put("ad", new JSONArray()));
    }
}
