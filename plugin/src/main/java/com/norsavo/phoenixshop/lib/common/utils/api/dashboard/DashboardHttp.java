package com.norsavo.phoenixshop.lib.common.utils.api.dashboard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;

/**
 * JSON over HTTP to a dashboard API. Each request names the server; once the server has a
 * secret, the body is signed with it (HMAC-SHA256 over the timestamp and the body), so the API
 * can tell the request comes from the registered install.
 */
public class DashboardHttp {

    private static final int TIMEOUT_MILLIS = 10_000;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final String baseUrl;
    private final String userAgent;

    /**
     * @param baseUrl the API address the paths are added to; a trailing slash is dropped
     * @param userAgent sent with every request
     */
    public DashboardHttp(String baseUrl, String userAgent) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.userAgent = userAgent;
    }

    /**
     * POSTs the body to the path and returns the JSON object answered, empty when the answer has
     * no body.
     *
     * @param secret the server's secret, or null before the server is registered (the request is
     *               then not signed)
     * @throws IOException when the API cannot be reached or its answer is not a JSON object
     * @throws Failure when the API answers with an error status
     */
    public JsonObject post(String path, JsonObject body, String serverId, String secret) throws IOException, Failure {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            if (serverId != null) {
                connection.setRequestProperty("X-Server-Id", serverId);
            }
            if (secret != null) {
                String timestamp = String.valueOf(System.currentTimeMillis());
                connection.setRequestProperty("X-Timestamp", timestamp);
                connection.setRequestProperty("X-Signature", sign(secret, timestamp, payload));
            }
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int status = connection.getResponseCode();
            String answer = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) {
                throw new Failure(status, "The dashboard API answered " + status + message(answer));
            }
            return parse(answer);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Lower-case hexadecimal, two digits per byte.
     */
    public static String hex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            chars[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    private static String sign(String secret, String timestamp, byte[] payload) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(timestamp.getBytes(StandardCharsets.UTF_8));
            mac.update((byte) '.');
            return hex(mac.doFinal(payload));
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not sign the dashboard request", e);
        }
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        try (InputStream in = input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static JsonObject parse(String answer) throws IOException {
        if (answer.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(answer);
            if (!element.isJsonObject()) {
                throw new IOException("The dashboard API did not answer with a JSON object");
            }
            return element.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new IOException("The dashboard API answered with invalid JSON", e);
        }
    }

    /**
     * The "error" text of an error answer, when it has one.
     */
    private static String message(String answer) {
        try {
            JsonElement element = JsonParser.parseString(answer);
            if (element.isJsonObject() && element.getAsJsonObject().has("error")) {
                return ": " + element.getAsJsonObject().get("error").getAsString();
            }
        } catch (RuntimeException ignored) {
            // Not JSON: the status alone says what went wrong.
        }
        return "";
    }

    /**
     * The API answered with an error status; 404 means it does not know this server (any more).
     */
    @Getter
    public static class Failure extends Exception {
        private final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
