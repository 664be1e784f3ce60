/*
 * Wraps a remote JSON API over HttpURLConnection with static calls that fetch product addons and
 * release versions, log in with a license, renew or end a session by signature, and post server
 * metrics. Each call opens its own connection using the shared timeouts and may write a JSON body.
 * Any HTTP status other than 200 becomes ApiConnectionException. Otherwise the whole reply is read
 * as UTF-8 and the call branches on the envelope's "status": "ok" maps "body" into a result,
 * "error" throws ApiResponseException with "error_code" and the body text, and any other value
 * throws with code -1. The connection is disconnected in a finally block.
 */
package com.norsavo.phoenixshop.lib.common.utils.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norsavo.phoenixshop.lib.common.utils.api.authentication.BuildInfo;
import com.norsavo.phoenixshop.lib.common.utils.api.authentication.ServerMetrics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Collection of utilities to interact with the licensing api.
 */
public final class NorsaVoAPI {

    /**
     * The connection timeout in milliseconds.
     */
    private static int connectTimeout = 10000;

    /**
     * The read timeout in milliseconds.
     */
    private static int readTimeout = 10000;

    /**
     * The API url.
     */
    private static final String API_URL = "https://api.license-service.example/v4";

    /**
     * The Gson instance to use for serialization and deserialization.
     */
    private static final Gson GSON = new GsonBuilder()
            .create();

    /**
     * Fetches the addons from a product.
     * @param productId The ID of the product.
     */
    public static List<Product> fetchProductAddons(@NonNull String productId) throws Exception {
        // Starts as null so the finally block can skip disconnect when building the URL or opening
        // the connection throws first.
        HttpURLConnection connection = null;

        try {
            // Create URL
            URL url = new URL(API_URL + "/products/" + productId + "/addons");

            // Create the connection
            connection = (HttpURLConnection) url.openConnection();
            // Every request in this class sends this same fixed User-Agent value, each set
            // separately, so changing it here leaves the other calls unchanged.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            connection.setRequestMethod("GET");
            // Both timeouts come from the static fields in milliseconds, so 10000 means ten
            // seconds each; HttpURLConnection treats a value of 0 as waiting with no limit.
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);

            // Verify the response code
            int responsecode = connection.getResponseCode();

            // Check response code
            if (responsecode != 200)
                throw new ApiConnectionException("HttpResponseCode: " + responsecode);

            // Handle the response
            try (
                    InputStreamReader inputReader = new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8"));
                    BufferedReader reader = new BufferedReader(inputReader)
            ) {

                // Read the response
                StringBuilder sb = new StringBuilder();
                // readLine strips line terminators, so lines are joined with nothing between them;
                // JSON cannot hold raw newlines inside strings, so the joined text parses the
                // same.
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                // Parse json
                JsonObject response = GSON.fromJson(sb.toString(), JsonObject.class);

                // Response should give us a status description
                String statusCode = response.get("status").getAsString();
                // Missing "body" leaves this null, so the "ok" and "error" branches then fail with
                // a NullPointerException instead of an ApiResponseException; an empty reply makes
                // response itself null and fails one step earlier.
                JsonElement bodyElement = response.get("body");

                // Arrow cases do not fall through, so exactly one branch runs and every branch
                // either returns or throws.
                switch (statusCode) {
                    case "ok" -> {
                        // Here "ok" needs "body" to be a JSON array; an object or primitive body
                        // makes Gson throw an unchecked exception.
                        JsonArray body = bodyElement.getAsJsonArray();
                        List<Product> products = new ArrayList<>();
                        for (JsonElement element : body) {
                            // Each element must be an object holding all six keys; a missing key
                            // gives null from get and a NullPointerException on the conversion.
                            JsonObject object = element.getAsJsonObject();
                            // Arguments follow the Product constructor order; for example
                            // {"popularity_index": 3, "original_price": 9.99, "current_price":
                            // 4.99} passes 3 as an int and the prices as doubles 9.99 and 4.99.
                            products.add(new Product(
                                    object.get("url").getAsString(),
                                    object.get("name").getAsString(),
                                    object.get("description").getAsString(),
                                    object.get("popularity_index").getAsInt(),
                                    object.get("original_price").getAsDouble(),
                                    object.get("current_price").getAsDouble()
                            ));
                        }
                        // Products keep the order of the reply's array, and an empty array yields
                        // an empty list, not an exception.
                        return products;
                    }
                    case "error" -> {
                        // On "error" the reply must carry a numeric "error_code", and "body" must
                        // be a primitive so that getAsString can give the message.
                        int errorCode = response.get("error_code").getAsInt();
                        throw new ApiResponseException(errorCode, bodyElement.getAsString());
                    }
                    // Any status besides "ok" and "error" uses -1 as its error code, so callers
                    // can tell it apart from codes the server sent.
                    default -> throw new ApiResponseException(-1, "Unknown status code \"" + statusCode + "\"");
                }
            }

        } finally {
            // Runs after the reader streams above are closed, on a return and on every exception.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A limit of 0 asks for all versions; only the list is kept, and the product, latest and
     * update URL fields are dropped.
     */
    public static List<ReleasedVersion> fetchProductVersions(@NonNull String productId) throws Exception {
        return fetchProductReleases(productId, 0).getVersions();
    }

    /**
     * Passes the limit through unchanged; zero or negative values return the full list, the same
     * as the overload above.
     */
    public static List<ReleasedVersion> fetchProductVersions(@NonNull String productId, int limit) throws Exception {
        return fetchProductReleases(productId, limit).getVersions();
    }

    /**
     * Parses more tolerantly than the other calls: missing fields fall back to null, 0 or an empty
     * list, and malformed version entries are skipped instead of throwing.
     */
    public static ProductReleases fetchProductReleases(@NonNull String productId, int limit) throws Exception {
        HttpURLConnection connection = null;

        try {
            // A limit of zero or less requests all versions
            URL url = new URL(API_URL + "/products/" + URLEncoder.encode(productId, "UTF-8")
                    + "/versions" + (limit > 0 ? "?limit=" + limit : ""));

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            // Among these requests, only this one sets an Accept header.
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);

            int responsecode = connection.getResponseCode();
            if (responsecode != 200)
                throw new ApiConnectionException("HttpResponseCode: " + responsecode);

            try (
                    InputStreamReader inputReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                    BufferedReader reader = new BufferedReader(inputReader)
            ) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                JsonObject response = GSON.fromJson(sb.toString(), JsonObject.class);
                // Gson returns null for an empty reply, so an empty body or one without "status"
                // becomes ApiResponseException -1 instead of a NullPointerException.
                if (response == null || !response.has("status"))
                    throw new ApiResponseException(-1, "Empty response");

                String statusCode = response.get("status").getAsString();
                // May be null; the "error" branch below checks for that, but the "ok" branch
                // requires an object.
                JsonElement bodyElement = response.get("body");

                switch (statusCode) {
                    case "ok" -> {
                        JsonObject body = bodyElement.getAsJsonObject();
                        List<ReleasedVersion> versions = new ArrayList<>();
                        // A missing or non-array "versions" gives an empty list, so the returned
                        // ProductReleases never holds a null list.
                        if (body.has("versions") && body.get("versions").isJsonArray()) {
                            for (JsonElement element : body.getAsJsonArray("versions")) {
                                // Entries that are not objects are skipped without any error.
                                if (!element.isJsonObject()) continue;
                                JsonObject object = element.getAsJsonObject();

                                String tag = readOptionalString(object, "tag");
                                // Entries without a tag, or with an empty one, are dropped;
                                // [{"tag":""},{"tag":"1.2.0","build_number":42}] yields only 1.2.0
                                // with build 42.
                                if (tag == null || tag.isEmpty()) continue;

                                List<String> changelog = new ArrayList<>();
                                if (object.has("changelog") && object.get("changelog").isJsonArray()) {
                                    for (JsonElement entry : object.getAsJsonArray("changelog")) {
                                        // Non-primitive changelog entries are skipped, and numbers
                                        // or booleans are kept as their text, so 3 becomes "3".
                                        if (!entry.isJsonPrimitive()) continue;
                                        changelog.add(entry.getAsString());
                                    }
                                }

                                // Defaults to 0 when the key is missing or not a primitive, which
                                // includes JSON null; a string such as "abc" still makes getAsInt
                                // throw NumberFormatException.
                                int buildNumber = (object.has("build_number")
                                        && object.get("build_number").isJsonPrimitive())
                                        ? object.get("build_number").getAsInt() : 0;

                                // The release date is null when absent or JSON null; the changelog
                                // list is always present, though it may be empty.
                                versions.add(new ReleasedVersion(
                                        tag,
                                        buildNumber,
                                        readOptionalString(object, "released_at"),
                                        changelog
                                ));
                            }
                        }

                        // Product, latest and update URL are each null when absent, so callers
                        // must check them before use.
                        return new ProductReleases(
                                readOptionalString(body, "product"),
                                readOptionalString(body, "latest"),
                                readOptionalString(body, "update_url"),
                                versions
                        );
                    }
                    case "error" -> {
                        // Without "error_code" the exception carries -1, the same code as an
                        // unknown status.
                        int errorCode = response.has("error_code") ? response.get("error_code").getAsInt() : -1;
                        // The message is the body's text if it is a primitive, its JSON text if it
                        // is an object or array, and "Unknown error" if it is absent or null.
                        throw new ApiResponseException(errorCode, bodyElement != null && !bodyElement.isJsonNull()
                                ? (bodyElement.isJsonPrimitive() ? bodyElement.getAsString() : bodyElement.toString()) : "Unknown error");
                    }
                    default -> throw new ApiResponseException(-1, "Unknown status code \"" + statusCode + "\"");
                }
            }

        } finally {
            // Disconnects after the reader is closed, on every exit path.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Authenticates with the licensing api.
     * The response will contain an authentication token and a grace period signature.
     */
    @Deprecated
    public static AuthenticationResponse loginWithLicenseAndToken(@NonNull String productId, @NonNull String planId, @NonNull String license, String signature) throws Exception {
        // Passes null build info, so the request body then carries no "info" key.
        return loginWithLicenseAndToken(productId, planId, license, signature, null);
    }

    /**
     * Unlike the releases call, this parser requires every token field, so a missing key throws a
     * NullPointerException instead of defaulting.
     */
    public static AuthenticationResponse loginWithLicenseAndToken(@NonNull String productId, @NonNull String planId, @NonNull String license, String signature, BuildInfo info) throws Exception {
        HttpURLConnection connection = null;

        try {
            // Create URL
            URL url = new URL(API_URL + "/licenses/login");

            // Create the connection
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);

            // Add the data
            JsonObject requestBody = new JsonObject();
            // Product, plan and license are always sent; signature and info are omitted entirely
            // when null rather than sent as JSON null.
            requestBody.addProperty("product", productId);
            requestBody.addProperty("plan", planId);
            requestBody.addProperty("license", license);
            if (signature != null)
                requestBody.addProperty("signature", signature);
            if (info != null)
                requestBody.add("info", GSON.toJsonTree(info));
            // The body is encoded as UTF-8 to match the reply decoding; the Content-Type header
            // names no charset.
            byte[] postDataBytes = requestBody.toString()
                    .getBytes(StandardCharsets.UTF_8);

            // Open the output stream and send the data
            try (OutputStream outputStream = connection.getOutputStream()) {
                // The body must be written and the stream closed before getResponseCode sends the
                // request; asking for the output stream after reading the response makes
                // HttpURLConnection throw.
                outputStream.write(postDataBytes);
                outputStream.flush();
            }

            // Verify the response code
            int responsecode = connection.getResponseCode();

            // Check response code
            if (responsecode != 200)
                throw new ApiConnectionException("HttpResponseCode: " + responsecode);

            // Handle the response
            try (
                    InputStreamReader inputReader = new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8"));
                    BufferedReader reader = new BufferedReader(inputReader)
            ) {

                // Read the response
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                // Parse json
                JsonObject jsonResponse = GSON.fromJson(sb.toString(), JsonObject.class);

                // Response should give us a status description
                String statusCode = jsonResponse.get("status").getAsString();
                JsonElement bodyElement = jsonResponse.get("body");

                switch (statusCode) {
                    case "ok" -> {
                        JsonObject body = bodyElement.getAsJsonObject();
                        // The current version is optional; it stays null when the key is absent or
                        // JSON null, and otherwise its string goes to ProductVersion.
                        ProductVersion currentVersion = null;
                        if (body.has("current_version") && !body.get("current_version").isJsonNull()) {
                            currentVersion = new ProductVersion(body.get("current_version").getAsString());
                        }
                        // Arguments are positional and must match AuthenticationResponse's field
                        // order; the two expiries are read as long, addons is null when absent,
                        // and the exception slot is null on this path.
                        return new AuthenticationResponse(
                                currentVersion,
                                body.get("auth_token").getAsString(),
                                body.get("auth_token_expiry").getAsLong(),
                                body.get("grace_period_signature").getAsString(),
                                body.get("grace_period_expiry").getAsLong(),
                                readAddons(body),
                                readOptionalString(body, "addons_signature"),
                                null
                        );
                    }
                    case "error" -> {
                        // A missing "error_code" here gives a NullPointerException, not
                        // ApiResponseException.
                        int errorCode = jsonResponse.get("error_code").getAsInt();
                        throw new ApiResponseException(errorCode, bodyElement.getAsString());
                    }
                    default -> throw new ApiResponseException(-1, "Unknown status code \"" + statusCode + "\"");
                }
            }

        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Renew the authentication token with the licensing api.
     */
    @Deprecated
    public static RenewResponse renewWithToken(@NonNull String productId, @NonNull String planId, @NonNull String signature) throws Exception {
        // Product and plan IDs are ignored; only the signature reaches the server.
        return renewWithToken(signature);
    }

    /**
     * Renews with only the signature, the value the login and renew replies return as the
     * grace-period signature.
     */
    public static RenewResponse renewWithToken(@NonNull String signature) throws Exception {
        HttpURLConnection connection = null;

        try {
            // Create URL
            URL url = new URL(API_URL + "/licenses/renew");

            // Create the connection
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);

            // Add the data
            JsonObject requestBody = new JsonObject();
            // The request body holds only the signature key.
            requestBody.addProperty("signature", signature);
            byte[] postDataBytes = requestBody.toString()
                    .getBytes(StandardCharsets.UTF_8);

            // Open the output stream and send the data
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(postDataBytes);
                outputStream.flush();
            }

            // Verify the response code
            int responsecode = connection.getResponseCode();

            // Check response code
            if (responsecode != 200)
                throw new ApiConnectionException("HttpResponseCode: " + responsecode);

            // Handle the response
            try (
                    InputStreamReader inputReader = new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8"));
                    BufferedReader reader = new BufferedReader(inputReader)
            ) {

                // Read the response
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                // Parse json
                JsonObject jsonResponse = GSON.fromJson(sb.toString(), JsonObject.class);

                // Response should give us a status description
                String statusCode = jsonResponse.get("status").getAsString();
                JsonElement bodyElement = jsonResponse.get("body");

                switch (statusCode) {
                    case "ok" -> {
                        JsonObject body = bodyElement.getAsJsonObject();
                        // Same token fields and order as the login result, minus the current
                        // version and exception; argument order must match RenewResponse's fields.
                        return new RenewResponse(
                                body.get("auth_token").getAsString(),
                                body.get("auth_token_expiry").getAsLong(),
                                body.get("grace_period_signature").getAsString(),
                                body.get("grace_period_expiry").getAsLong(),
                                readAddons(body),
                                readOptionalString(body, "addons_signature")
                        );
                    }
                    case "error" -> {
                        int errorCode = jsonResponse.get("error_code").getAsInt();
                        throw new ApiResponseException(errorCode, bodyElement.getAsString());
                    }
                    default -> throw new ApiResponseException(-1, "Unknown status code \"" + statusCode + "\"");
                }
            }

        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Logout the user from the licensing api.
     */
    @Deprecated
    public static void logoutWithToken(@NonNull String productId, @NonNull String planId, @NonNull String signature) throws Exception {
        // Product and plan IDs are ignored; only the signature is sent.
        logoutWithToken(signature);
    }

    /**
     * Returns nothing on success, so any failure is reported only by the exceptions below.
     */
    public static void logoutWithToken(@NonNull String signature) throws Exception {
        HttpURLConnection connection = null;

        try {
            // Create URL
            URL url = new URL(API_URL + "/licenses/logout");

            // Create the connection
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);

            // Add the data
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("signature", signature);
            byte[] postDataBytes = requestBody.toString()
                    .getBytes(StandardCharsets.UTF_8);

            // Open the output stream and send the data
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(postDataBytes);
                outputStream.flush();
            }

            // Verify the response code
            int responsecode = connection.getResponseCode();

            // Check response code
            if (responsecode != 200)
                throw new ApiConnectionException("HttpResponseCode: " + responsecode);

            // Handle the response
            try (
                    InputStreamReader inputReader = new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8"));
                    BufferedReader reader = new BufferedReader(inputReader)
            ) {

                // Read the response
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                // Parse json
                JsonObject response = GSON.fromJson(sb.toString(), JsonObject.class);

                // Response should give us a status description
                String statusCode = response.get("status").getAsString();
                JsonElement bodyElement = response.get("body");

                switch (statusCode) {
                    // On success any body is ignored and the method returns normally.
                    case "ok" -> {
                    }
                    case "error" -> {
                        int errorCode = response.get("error_code").getAsInt();
                        throw new ApiResponseException(errorCode, bodyElement.getAsString());
                    }
                    default -> throw new ApiResponseException(-1, "Unknown status code \"" + statusCode + "\"");
                }
            }

        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Returns null rather than an empty list when "addons" is absent or not an array, so callers
     * can tell absence from []; a JSON null element makes getAsString throw.
     */
    private static List<String> readAddons(JsonObject body) {
        if (!body.has("addons") || !body.get("addons").isJsonArray()) return null;
        List<String> addons = new ArrayList<>();
        for (JsonElement element : body.getAsJsonArray("addons"))
            addons.add(element.getAsString());
        return addons;
    }

    /**
     * Returns null for a missing key or JSON null; numbers become their text, so 5 gives "5",
     * while an object or array value makes Gson throw.
     */
    private static String readOptionalString(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    /**
     * The timestamp is sent as a JSON number, and data is serialized by reflection with its Java
     * field names; success returns nothing.
     */
    public static void metrics(@NonNull String signature, long timestamp, @NonNull ServerMetrics data) throws Exception {
        HttpURLConnection connection = null;

        try {
            // Create URL
            URL url = new URL(API_URL + "/metrics/data");

            // Create the connection
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);

            // Add the data
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("signature", signature);
            requestBody.addProperty("timestamp", timestamp);
            requestBody.add("data", GSON.toJsonTree(data));
            byte[] postDataBytes = requestBody.toString()
                    .getBytes(StandardCharsets.UTF_8);

            // Open the output stream and send the data
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(postDataBytes);
                outputStream.flush();
            }

            // Verify the response code
            int responsecode = connection.getResponseCode();

            // Check response code
            if (responsecode != 200)
                throw new ApiConnectionException("HttpResponseCode: " + responsecode);

            // Handle the response
            try (
                    InputStreamReader inputReader = new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8"));
                    BufferedReader reader = new BufferedReader(inputReader)
            ) {

                // Read the response
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                // Parse json
                JsonObject response = GSON.fromJson(sb.toString(), JsonObject.class);

                // Response should give us a status description
                String statusCode = response.get("status").getAsString();
                JsonElement bodyElement = response.get("body");

                switch (statusCode) {
                    // A successful reply's body is ignored.
                    case "ok" -> {}
                    case "error" -> {
                        int errorCode = response.get("error_code").getAsInt();
                        throw new ApiResponseException(errorCode, bodyElement.getAsString());
                    }
                    default -> throw new ApiResponseException(-1, "Unknown status code \"" + statusCode + "\"");
                }
            }

        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Common base for both failure types, so callers can catch either one with a single clause;
     * transport errors such as timeouts still arrive as IOException.
     */
    public static class ApiException extends Exception {
        public ApiException(String message) {
            super(message);
        }
    }

    /**
     * The code comes from the reply's "error_code", or is -1 for an unknown status or, in the
     * releases call, a missing code.
     */
    public static class ApiResponseException extends ApiException {
        @Getter
        private final int errorCode;

        public ApiResponseException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    /**
     * Thrown only for HTTP status codes other than 200; connection failures themselves propagate
     * as IOException.
     */
    public static class ApiConnectionException extends ApiException {
        public ApiConnectionException(String message) {
            super(message);
        }
    }

    /**
     * Lombok builds a constructor taking every final field in declaration order, so reordering
     * these fields changes which values the positional constructor call receives.
     */
    @RequiredArgsConstructor
    @Getter
    public static class AuthenticationResponse {
        /**
         * Null when the login reply has no current version.
         */
        private final ProductVersion currentVersion;

        private final String authToken;
        private final long authTokenExpiry;
        private final String gracePeriodSignature;
        private final long gracePeriodExpiry;
        /**
         * Null when the reply had no addons array, empty when it held an empty one.
         */
        private final List<String> addons;
        private final String addonsSignature;

        /**
         * Always null when created by the login call in this class.
         */
        private final Exception exception;
    }

    /**
     * Constructor parameters follow field order, the same as the renew call passes them.
     */
    @RequiredArgsConstructor
    @Getter
    public static class RenewResponse {
        private final String authToken;
        private final long authTokenExpiry;
        private final String gracePeriodSignature;
        private final long gracePeriodExpiry;
        private final List<String> addons;
        private final String addonsSignature;
    }

    /**
     * Built only by the releases call, where every string may be null.
     */
    @RequiredArgsConstructor
    @Getter
    public static class ProductReleases {
        private final String product;
        private final String latest;
        private final String updateUrl;
        /**
         * Never null; holds only entries whose tag was non-empty.
         */
        private final List<ReleasedVersion> versions;
    }
}
