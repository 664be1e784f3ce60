/*
 * Looks up a player's skin texture property, made of a Base64 value and its signature. It gets
 * this either from Mojang's public profile APIs or by asking MineSkin to generate a texture from
 * an image URL. Each fetch runs on the common pool through CompletableFuture.supplyAsync, and any
 * exception is rethrown as a CompletionException, so the future completes exceptionally. An empty
 * response body produces an empty Optional instead. fetchTextureFromUsername chains the name
 * lookup and the profile lookup by blocking on both inside its own task. Instances are immutable,
 * are created only by these fetchers, and extractTextureUrl reads the skin URL back out of the
 * value.
 */
package com.norsavo.phoenixshop.lib.common.utils.mojang;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/**
 * Class representing a mojang texture.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MojangTexture {

    /**
     * Receives a POST form body carrying the source image as its url parameter.
     */
    private static final String MINESKIN_API = "https://api.mineskin.org/generate/url";

    /**
     * Shared instance reused by every parse in this class.
     */
    private static final Gson gson = new GsonBuilder().create();

    /**
     * The profile UUID for Mojang lookups, or the uuid MineSkin reports for generated textures.
     */
    private final UUID uniqueId;

    /**
     * Base64-encoded JSON whose textures.SKIN.url is read by extractTextureUrl.
     */
    private final String value;
    private final String signature;


    /**
     * Calls get() on the other two futures inside its own async task, so that task's thread blocks
     * until both requests finish; their failures arrive as ExecutionException and are wrapped
     * again.
     */
    public static CompletableFuture<Optional<MojangTexture>> fetchTextureFromUsername(String username) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Optional<UUID> uuid = fetchUUIDFromUsername(username).get();
                // An unknown player gives an empty Optional rather than an exception.
                if (!uuid.isPresent()) return Optional.ofNullable(null);

                Optional<MojangTexture> texture = fetchTextureFromUUID(uuid.get()).get();
                if (!texture.isPresent()) return Optional.ofNullable(null);

                return Optional.of(texture.get());
            } catch (Exception ex) {
                throw new CompletionException(ex);
            }
        });
    }

    public static CompletableFuture<Optional<MojangTexture>> fetchTextureFromUUID(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The session endpoint takes the 32-character undashed form of the UUID.
                String id = uuid.toString().replace("-", "");

                // unsigned=false asks the session server to include the signature alongside the
                // value.
                JsonObject jsonObject = readJsonFromUrl("https://sessionserver.mojang.com/session/minecraft/profile/" + id + "?unsigned=false");
                if (jsonObject == null) {
                    return Optional.ofNullable(null);
                }
                // Only the first property is read; a missing array or entry throws and completes
                // the future exceptionally.
                JsonObject properties = jsonObject
                        .getAsJsonArray("properties")
                        .get(0)
                        .getAsJsonObject();

                String value = properties.get("value").getAsString();
                String signature = properties.get("signature").getAsString();

                return Optional.of(new MojangTexture(uuid, value, signature));
            } catch (Exception ex) {
                throw new CompletionException(ex);
            }
        });
    }

    public static CompletableFuture<Optional<UUID>> fetchUUIDFromUsername(String username) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // An empty body maps to an empty Optional; a body without an id field throws
                // inside the task.
                JsonObject jsonObject = readJsonFromUrl("https://api.mojang.com/users/profiles/minecraft/" + username);
                if (jsonObject == null) {
                    return Optional.ofNullable(null);
                }

                String id = jsonObject.get("id").getAsString();

                return Optional.of(StringUtil.toUUID(id));
            } catch (Exception ex) {
                throw new CompletionException(ex);
            }
        });
    }

    /**
     * Returns the texture without an Optional, so every failure, including a non-200 reply,
     * surfaces as exceptional completion.
     */
    public static CompletableFuture<MojangTexture> fetchTextureFromMineskinUrl(String url) {
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection connection = null;
            try {
                URL target = new URL(MINESKIN_API);
                connection = (HttpURLConnection) target.openConnection();
                connection.setRequestMethod("POST");

                connection.setDoOutput(true);
                // Timeouts are in milliseconds: 1 second to connect and 5 seconds to read.
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(5000);

                try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                    // The source URL is form-encoded so characters such as & or = cannot split the
                    // parameter.
                    String params = "url=" + URLEncoder.encode(url, "UTF-8");
                    out.writeBytes(params);
                }

                // HttpException keeps the status code so callers can tell, for example, a 429
                // apart from a 500.
                if (connection.getResponseCode() != 200) throw new CompletionException(new HttpException(connection.getResponseCode()));

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")))) {
                    JsonObject jsonObject = gson.fromJson(reader, JsonObject.class);

                    // Expects data.uuid plus data.texture.value and data.texture.signature; any
                    // missing piece throws a NullPointerException, which is wrapped like the other
                    // errors.
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    JsonObject textureObject = data.getAsJsonObject("texture");

                    String id = data.get("uuid").getAsString();
                    String value = textureObject.get("value").getAsString();
                    String signature = textureObject.get("signature").getAsString();

                    return new MojangTexture(StringUtil.toUUID(id), value, signature);
                }
            } catch (Exception e) {
                throw new CompletionException(e);
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                if (connection != null) connection.disconnect();
            }
        });
    }

    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        // Reads one char at a time until read() returns -1; the buffered reader keeps this from
        // hitting the stream once per character.
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    private static JsonObject readJsonFromUrl(String url) throws IOException {
        //This try is used to close the inputstream automatically
        try (InputStream is = new URL(url).openStream()) {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            String jsonText = readAll(rd);
            // A zero-length body returns null, which the public fetchers turn into an empty
            // Optional.
            if (jsonText.length() == 0) return null;
            return gson.fromJson(jsonText, JsonObject.class);
        }
    }

    public String extractTextureUrl() {
        // Decodes with the platform default charset; the JSON is expected to contain
        // textures.SKIN.url.
        String skinJson = new String(Base64.getDecoder().decode(value));
        JsonObject skinObject = gson.fromJson(skinJson, JsonObject.class);

        return skinObject.getAsJsonObject("textures")
                .getAsJsonObject("SKIN")
                .get("url")
                .getAsString();
    }

    @Getter
    public static class HttpException extends Exception {
        /**
         * The HTTP status the MineSkin request received.
         */
        private final int responseCode;

        public HttpException(int responseCode) {
            super("Server returned HTTP response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }


}
