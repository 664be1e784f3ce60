package com.norsavo.phoenixshop.sdk.core.license;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.utilities.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import lombok.Getter;

/**
 * Handles the caching of authentication data. <br> This class manages the persistence of session tokens and
 * grace period signatures in a local JSON file, allowing the plugin to operate during temporary license server outages.
 *
 */
@Getter
public class AuthCache {

    private final Gson gson = new GsonBuilder()
        .setPrettyPrinting()
        .create();

    private final File file;

    /**
     * Initializes the AuthCache for the given plugin.
     * <p>
     * It automatically handles the migration of old cache files, creating the storage directory when needed.
     *
     * @param plugin the plugin instance to resolve data folders
     */
    public AuthCache(Plugin plugin) {
        // The cache lives in a shared NorsaVo folder beside the plugin's own data folder,
        // one file per plugin name with spaces turned to underscores and lowercased before
        // conversion.
        this.file = new File(
            plugin.getDataFolder().getParentFile(),
            String.format("NorsaVo/%s_auth.json",
                Strings.camelCaseToUnder(plugin.getName().replace(" ", "_").toLowerCase()))
        );
        // A cache left in the plugin's own folder is moved once to the shared path; the rename
        // result is ignored, so a failed move leaves the old file in place and the new path empty.
        File oldFile = new File(plugin.getDataFolder(), "auth_data.json");
        if (oldFile.exists()) {
            // renameTo fails when the target directory is missing, so it is created first.
            if (!file.getParentFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.getParentFile().mkdirs();
            }
            //noinspection ResultOfMethodCallIgnored
            oldFile.renameTo(file);
        }
    }

    /**
     * Saves the current authentication data to a file. <br> If the file does not exist, it will be created.
     *
     * @param authToken the session auth token
     * @param gracePeriodSignature the grace period signature
     * @param gracePeriodExpiry the grace period expiry
     */
    public void save(String authToken, String gracePeriodSignature, long gracePeriodExpiry) {
        CacheData cacheData = new CacheData(authToken, gracePeriodSignature, gracePeriodExpiry);
        try {
            // The parent folder is created only when the file itself is absent; an existing file
            // is simply overwritten.
            if (!file.exists()) {
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    //noinspection ResultOfMethodCallIgnored
                    parentFile.mkdirs();
                }
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            }
            // FileWriter truncates, so each save replaces the whole cache rather than appending.
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                bufferedWriter.write(gson.toJson(cacheData));
            }
        } catch (IOException e) {
            // Write failures are only printed; callers go on as if the save worked.
            e.printStackTrace();
        }
    }

    /**
     * Reads the cached authentication data from the file. <br> If the file does not exist, returns null.
     *
     * @return the cached data, or null if nothing is cached
     */
    public CacheData read() {
        // A missing file is the normal "nothing cached" case and yields null silently; other read
        // errors are printed and also yield null.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            // An empty file makes Gson return null, so callers must treat null the same as a
            // missing cache.
            return gson.fromJson(bufferedReader, CacheData.class);
        } catch (FileNotFoundException ignore) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Getter
    public static class CacheData {

        /**
         * Holds the session auth token under the name signature; login and logout send it back to
         * the server.
         */
        private final String signature;
        private final String gracePeriodSignature;
        private final long gracePeriodExpiry;

        public CacheData(String signature, String gracePeriodSignature, long gracePeriodExpiry) {
            this.signature = signature;
            this.gracePeriodSignature = gracePeriodSignature;
            this.gracePeriodExpiry = gracePeriodExpiry;
        }

    }

}
