package com.norsavo.phoenixshop.lib.common.utils.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Talks to the server link service of the licensing api: issues linking codes, reports whether a
 * server is linked and takes its statistics. Answers use the api's envelope,
 * {"status": "ok", "body": ...} or {"status": "error", "error_code": n, "body": "message"}.
 */
public final class ServerLinkClient {

    private static final String API_URL = "https://api.license-service.example/v4";
    private static final int TIMEOUT_MILLIS = 10000;

    private ServerLinkClient() {}

    /**
     * Issues a linking code for this server, which the owner enters on the site.
     * @param serverName optional label shown with the linked server
     */
    public static LinkCode requestCode(String product, String serverId, String serverName) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("product", product);
        request.addProperty("server_id", serverId);
        if (serverName != null) request.addProperty("server_name", serverName);

        JsonObject body = body(send("POST", "/server-links/codes", request, null)).getAsJsonObject();
        return new LinkCode(string(body, "code"), string(body, "link_url"), string(body, "expires_at"));
    }

    /**
     * Whether the server is linked. With the etag of the last answer, an unchanged status comes
     * back as not modified.
     */
    public static LinkStatus fetchStatus(String product, String serverId, String etag) throws Exception {
        HttpURLConnection connection = send("GET", "/server-links/" + encode(product) + "/" + encode(serverId), null, etag);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            connection.disconnect();
            return new LinkStatus(true, etag, false, null);
        }
        String newEtag = connection.getHeaderField("ETag");
        JsonObject body = body(connection).getAsJsonObject();
        return new LinkStatus(false, newEtag, body.has("linked") && body.get("linked").getAsBoolean(), string(body, "linked_at"));
    }

    /**
     * Sends one set of server statistics.
     * @param reason why they are sent now, such as the start or the stop
     * @return whether the server is linked, as the answer says
     */
    public static boolean sendMetrics(String product, String serverId, String version, String software,
                                      List<String> domains, int players, String reason) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("product", product);
        request.addProperty("server_id", serverId);
        request.addProperty("version", version);
        request.addProperty("software", software);
        JsonArray domainArray = new JsonArray();
        domains.forEach(domainArray::add);
        request.add("domains", domainArray);
        request.addProperty("players", players);
        request.addProperty("reason", reason);

        JsonElement body = body(send("POST", "/server-links/metrics", request, null));
        return body.isJsonObject() && body.getAsJsonObject().has("linked") && body.getAsJsonObject().get("linked").getAsBoolean();
    }

    private static HttpURLConnection send(String method, String path, JsonObject request, String etag) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(API_URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("Accept", "application/json");
        if (etag != null) connection.setRequestProperty("If-None-Match", etag);
        if (request != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /**
     * The body of an "ok" answer; any other answer throws.
     */
    private static JsonElement body(HttpURLConnection connection) throws Exception {
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new NorsaVoAPI.ApiConnectionException("HttpResponseCode: " + code);

            JsonObject response;
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                input.transferTo(bytes);
                response = JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String status = response.get("status").getAsString();
            switch (status) {
                case "ok" -> {
                    return response.get("body");
                }
                case "error" -> throw new NorsaVoAPI.ApiResponseException(response.get("error_code").getAsInt(), response.get("body").getAsString());
                default -> throw new NorsaVoAPI.ApiResponseException(-1, "Unknown status code \"" + status + "\"");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * A linking code, the page to enter it on and when it expires (ISO-8601).
     */
    @Getter
    @RequiredArgsConstructor
    public static final class LinkCode {
        private final String code;
        private final String linkUrl;
        private final String expiresAt;
    }

    /**
     * A server's link status; when notModified is set the other values are those already known.
     */
    @Getter
    @RequiredArgsConstructor
    public static final class LinkStatus {
        private final boolean notModified;
        private final String etag;
        private final boolean linked;
        private final String linkedAt;
    }
}
