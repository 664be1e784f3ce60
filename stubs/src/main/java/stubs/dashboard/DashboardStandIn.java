// Stand-in for the web dashboard's API (the service config.yml's dashboard.api-url names), on this machine: it takes
// the registrations, uploads and link requests of the plug-in's dashboard client and keeps what it is sent.
package stubs.dashboard;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers {@code POST /v4/shop/register} (body {@code server_id}, {@code secret}, {@code edition}), then, from a
 * registered server whose body is signed with its secret (headers {@code X-Server-Id}, {@code X-Timestamp},
 * {@code X-Signature}: HMAC-SHA256 of the timestamp, a dot and the body), {@code /events} (the server snapshot,
 * transactions, events and catalogue, kept in {@link #getUploads()}) and {@code /link} (a link code and its page).
 * An unknown server gets 404, a bad signature 401.
 */
public final class DashboardStandIn implements AutoCloseable {

    private static final String BASE = "/v4/shop";

    private final HttpServer http;
    private final Consumer<String> log;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final List<JsonObject> uploads = new CopyOnWriteArrayList<>();

    private DashboardStandIn(HttpServer http, Consumer<String> log) {
        this.http = http;
        this.log = log;
    }

    /** Starts it on 127.0.0.1 at the port (0: any free one), telling what it receives to {@code log}. */
    public static DashboardStandIn start(int port, Consumer<String> log) throws IOException {
        DashboardStandIn dashboard = new DashboardStandIn(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), log);
        dashboard.http.createContext(BASE + "/", dashboard::handle);
        dashboard.http.start();
        return dashboard;
    }

    /** The address to put in {@code dashboard.api-url}. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    /** The registered servers: id to secret. */
    public Map<String, String> getServers() {
        return secrets;
    }

    /** The bodies of the accepted uploads, in order. */
    public List<JsonObject> getUploads() {
        return uploads;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            if (path.equals("/register")) {
                secrets.put(body.get("server_id").getAsString(), body.get("secret").getAsString());
                log.accept("registered server " + body.get("server_id").getAsString() + " (" + body.get("edition").getAsString() + ")");
                reply(exchange, 200, new JsonObject());
                return;
            }
            String server = exchange.getRequestHeaders().getFirst("X-Server-Id");
            String secret = server == null ? null : secrets.get(server);
            if (secret == null) {
                reply(exchange, 404, error("unknown server"));
                return;
            }
            if (!sign(secret, exchange.getRequestHeaders().getFirst("X-Timestamp"), text).equals(exchange.getRequestHeaders().getFirst("X-Signature"))) {
                reply(exchange, 401, error("bad signature"));
                return;
            }
            if (path.equals("/events")) {
                uploads.add(body);
                log.accept("server " + server + " sent " + body.getAsJsonArray("transactions").size() + " transactions, "
                        + body.getAsJsonArray("events").size() + " events"
                        + (body.has("catalog") ? ", a catalogue of " + body.getAsJsonObject("catalog").getAsJsonArray("shops").size() + " shops" : ""));
                reply(exchange, 200, new JsonObject());
            } else if (path.equals("/link")) {
                String code = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
                JsonObject answer = new JsonObject();
                answer.addProperty("code", code);
                answer.addProperty("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/link/" + code);
                answer.addProperty("expires_in_minutes", 10);
                log.accept("server " + server + " asked for a link: code " + code);
                reply(exchange, 200, answer);
            } else {
                reply(exchange, 404, error("no such path"));
            }
        }
    }

    private static String sign(String secret, String timestamp, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((timestamp + "." + body).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte part : digest) hex.append(String.format("%02x", part));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
