/*
 * Client for a remote licensing web service. Its static methods post JSON to four endpoints
 * (login, renew, logout, metrics) over HttpURLConnection and turn the reply into a typed result or
 * an ApiException. Each call opens its own connection, writes a UTF-8 JSON body, reads the reply
 * through readResponseBody, and expects a JSON object whose "body" member carries the payload. The
 * shared GSON instance builds request parts and parses response bodies. The demo entry point shows
 * the call order: login yields a token, renew exchanges it for another, and that newer token is
 * used for metrics and logout.
 */
package com.norsavo.phoenixshop.sdk.core.license;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.norsavo.phoenixshop.lib.common.utils.api.ProductVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.NonNull;

import org.jetbrains.annotations.Nullable;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

public class LicenseAPI {
    /**
     * Shared by every request method. The adapter is only a deserializer, so it changes how
     * ProductVersion values are read from responses but not how request objects are written.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ProductVersion.class, new JsonDeserializer<ProductVersion>() {
                @Override
                public ProductVersion deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                    // Builds the version from the element's string form. A JSON object or array in
                    // that position makes getAsString throw, so the whole parse fails.
                    return new ProductVersion(json.getAsString());
                }
            })
            .create();
    private static final String API_URL = "https://api.vendor.example/v4";

    /**
     * Demo run of the full session. The renewed token, not the login token, is passed to metrics
     * and logout. A failure in login or renew escapes main, while failures in metrics and logout
     * are only printed.
     */
    public static void main(String[] args) throws IOException, ApiException {
        BuildInfo info = new BuildInfo("123456hash", "1.0.0", "dev", "10");
        ServerMetrics metrics = new ServerMetrics(UUID.randomUUID().toString(), "1.21.4-SNAPSHOT", "Paper", "play.server.example", 0);
        AuthenticationResponse authentication = LicenseAPI.login("phoenix-crates", "standard", "XXXXX-XXXXX-XXXXX-XXXXX", null, info);
        System.out.println(authentication);
        RenewResponse response = LicenseAPI.renew(authentication.getAuthToken());
        System.out.println(response);
        try{
            // The timestamp is ten seconds before the current time, in epoch milliseconds.
            // Catching here lets logout still be attempted when the metrics call fails.
            LicenseAPI.metrics(response.getAuthToken(), System.currentTimeMillis()-10000, metrics);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        try{
            LicenseAPI.logout(response.getAuthToken());
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public static AuthenticationResponse login(
            @NonNull String productId,
            @NonNull String planId,
            @NonNull String license,
            @Nullable String signature,
            @Nullable BuildInfo info
    ) throws ApiException, IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(API_URL + "/licenses/login");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Both timeouts are 5000 ms. A slow connect or read surfaces as an IOException rather
            // than an ApiException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("product", productId);
            requestBody.addProperty("plan", planId);
            requestBody.addProperty("license", license);
            // Optional fields are left out of the JSON entirely when null, rather than sent as
            // JSON null.
            if (signature != null) {
                requestBody.addProperty("signature", signature);
            }
            if (info != null) {
                JsonElement infoJson = GSON.toJsonTree(info);
                requestBody.add("info", infoJson);
            }
            // Closing the stream here finishes the request body. getResponseCode on the next line
            // then sends the request and waits for the status.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input);
            }
            int status = connection.getResponseCode();
            String responseJson = readResponseBody(connection);

            // An empty or non-object reply makes parsing throw an unchecked Gson or
            // IllegalStateException, which is not one of the declared exceptions.
            JsonObject json = JsonParser.parseString(responseJson).getAsJsonObject();
            // A success status alone is not enough. For example, status 200 with no "body" member
            // falls to the default case and throws UnexpectedApiException(200, ...). A 403 reply
            // without a "message" member becomes a ForbiddenException with the fallback text.
            if (status != HTTP_OK || !json.has("body")) {
                String message = json.has("message") ? json.get("message").getAsString() : "No message returned from API";
                switch (status) {
                    case HTTP_BAD_REQUEST: throw new BadRequestException(message);
                    case HTTP_FORBIDDEN: throw new ForbiddenException(message);
                    case HTTP_NOT_FOUND: throw new NotFoundException(message);
                    case HTTP_INTERNAL_ERROR: throw new InternalServerErrorException(message);
                    default: throw new UnexpectedApiException(status, message);
                }
            }
            // Only the inner "body" object is mapped. Top-level members such as "message" are
            // dropped on success.
            return GSON.fromJson(json.get("body"), AuthenticationResponse.class);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Takes the token returned by login or by an earlier renew, and returns a RenewResponse
     * carrying a fresh token.
     */
    public static RenewResponse renew(
            @Nullable String signature
    ) throws ApiException, IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(API_URL + "/licenses/renew");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            JsonObject requestBody = new JsonObject();
            // Unlike login, a null signature is still sent, as a "signature": null member, because
            // addProperty stores JSON null.
            requestBody.addProperty("signature", signature);
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input);
            }
            int status = connection.getResponseCode();
            String responseJson = readResponseBody(connection);

            JsonObject json = JsonParser.parseString(responseJson).getAsJsonObject();
            if (status != HTTP_OK || !json.has("body")) {
                String message = json.has("message") ? json.get("message").getAsString() : "No message returned from API";
                switch (status) {
                    case HTTP_BAD_REQUEST: throw new BadRequestException(message);
                    case HTTP_FORBIDDEN: throw new ForbiddenException(message);
                    case HTTP_NOT_FOUND: throw new NotFoundException(message);
                    case HTTP_INTERNAL_ERROR: throw new InternalServerErrorException(message);
                    default: throw new UnexpectedApiException(status, message);
                }
            }
            return GSON.fromJson(json.get("body"), RenewResponse.class);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The reply is discarded, yet it must still be status 200 with a "body" member, or an
     * ApiException is thrown.
     */
    public static void logout(
            @NonNull String signature
    ) throws ApiException, IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(API_URL + "/licenses/logout");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("signature", signature);
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input);
            }
            int status = connection.getResponseCode();
            String responseJson = readResponseBody(connection);

            JsonObject json = JsonParser.parseString(responseJson).getAsJsonObject();
            if (status != HTTP_OK || !json.has("body")) {
                String message = json.has("message") ? json.get("message").getAsString() : "No message returned from API";
                switch (status) {
                    case HTTP_BAD_REQUEST: throw new BadRequestException(message);
                    case HTTP_FORBIDDEN: throw new ForbiddenException(message);
                    case HTTP_NOT_FOUND: throw new NotFoundException(message);
                    case HTTP_INTERNAL_ERROR: throw new InternalServerErrorException(message);
                    default: throw new UnexpectedApiException(status, message);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts the token, a caller-supplied timestamp and the serialized data. Like logout, it
     * returns nothing but still requires a "body" member in the reply.
     */
    public static void metrics(
            @NonNull String signature,
            long timestamp,
            ServerMetrics data
    ) throws ApiException, IOException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(API_URL + "/metrics/data");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("signature", signature);
            // Sent as a JSON number, unchanged from the caller's value.
            requestBody.addProperty("timestamp", timestamp);
            // A null data argument becomes JSON null under "data" instead of being omitted.
            JsonElement metricsJson = GSON.toJsonTree(data);
            requestBody.add("data", metricsJson);
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input);
            }
            int status = connection.getResponseCode();
            String responseJson = readResponseBody(connection);

            JsonObject json = JsonParser.parseString(responseJson).getAsJsonObject();
            if (status != HTTP_OK || !json.has("body")) {
                String message = json.has("message") ? json.get("message").getAsString() : "No message returned from API";
                switch (status) {
                    case HTTP_BAD_REQUEST: throw new BadRequestException(message);
                    case HTTP_FORBIDDEN: throw new ForbiddenException(message);
                    case HTTP_NOT_FOUND: throw new NotFoundException(message);
                    case HTTP_INTERNAL_ERROR: throw new InternalServerErrorException(message);
                    default: throw new UnexpectedApiException(status, message);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole reply as UTF-8 text for any status, so the callers can parse an error
     * message as well as a success body.
     */
    private static String readResponseBody(HttpURLConnection connection) throws IOException {
        // Statuses below 400 are read from the normal stream. For 400 and above, HttpURLConnection
        // throws from getInputStream, so the error stream is used instead. The status is cached
        // from the first call, so asking again here does not resend.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(),
                StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            // readLine strips line terminators, so a multi-line reply is joined without newlines.
            // JSON treats those newlines as whitespace, so parsing is unaffected.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }

    // Custom exceptions
    public static abstract class ApiException extends Exception {
        /**
         * Abstract base, so catching ApiException covers every API error this class throws: the
         * four status-specific subclasses plus UnexpectedApiException.
         */
        public ApiException(String message) {
            super(message);
        }
    }

    public static class BadRequestException extends ApiException {
        public BadRequestException(String message) {
            super(message);
        }
    }

    public static class ForbiddenException extends ApiException {
        public ForbiddenException(String message) {
            super(message);
        }
    }

    public static class NotFoundException extends ApiException {
        public NotFoundException(String message) {
            super(message);
        }
    }

    public static class InternalServerErrorException extends ApiException {
        public InternalServerErrorException(String message) {
            super(message);
        }
    }

    public static class UnexpectedApiException extends ApiException {
        private final int statusCode;

        public UnexpectedApiException(int statusCode, String message) {
            // The status is folded into the text. For example, 502 with message "Bad gateway"
            // gives "Unexpected error (502): Bad gateway".
            super("Unexpected error (" + statusCode + "): " + message);
            this.statusCode = statusCode;
        }

        /**
         * Lets callers branch on the raw status that had no dedicated exception type, including
         * 200 when the reply lacked a "body" member.
         */
        public int getStatusCode() {
            return statusCode;
        }
    }
}
