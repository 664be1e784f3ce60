package com.norsavo.phoenixshop.lib.common.utils.api.authentication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import lombok.Getter;

@Getter
public class AuthCache {
    private final Gson gson;

    private final File file;

    /**
     * Creates a new storage for the given plugin.
     *
     * @param plugin the plugin owning the cached data.
     */
    public AuthCache(ServerPlugin plugin) {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // Lives in a shared NorsaVo folder beside the plugin folders, so each plugin needs
        // its own file name derived from the plugin name.
        this.file = new File(plugin.getDataFolder().getParentFile(), String.format("NorsaVo/%s_auth.json", StringUtil.camelCaseToUnder(plugin.getName().replace(" ", "_").toLowerCase())));

        // A file in the older location is moved once so existing signatures survive; if the rename
        // fails the old file stays and the new path starts empty.
        File oldFile = new File(plugin.getDataFolder(), "auth_data.json");
        if (oldFile.exists()) {
            // renameTo fails when the target directory is missing, so the shared folder is created
            // first.
            if (!this.file.getParentFile().exists()) this.file.getParentFile().mkdirs();
            oldFile.renameTo(this.file);
        }
    }

    /**
     * Saves the authentication data.
     *
     * @param signature The signature to be saved
     * @param gracePeriodSignature The grace period signature to be saved
     */
    public void save(String signature, String gracePeriodSignature, long gracePeriodExpiry, List<String> addons, String addonsSignature) {

        CacheData data = new CacheData(signature, gracePeriodSignature, gracePeriodExpiry, addons, addonsSignature);
        try {
            if (!this.file.exists()) {
                File parent = this.file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                this.file.createNewFile();

            }
            // FileWriter truncates, so every save replaces the whole cached record rather than
            // merging with it.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(this.file))) {
                writer.write(gson.toJson(data));
            }
        } catch (IOException ex) {
            // Write failures are only printed; callers carry on with whatever was previously on
            // disk.
            ex.printStackTrace();
        }
    }

    /**
     * Reads the cached data.
     *
     * @return the cached data.
     */
    public CacheData read() {
        // Returns null both for a missing file and for a read error, and Gson can also yield null
        // for an empty file, so every caller must handle null.
        try (BufferedReader reader = new BufferedReader(new FileReader(this.file))) {
            return gson.fromJson(reader, CacheData.class);

        } catch (FileNotFoundException ex) {
            // Do nothing, when the plugin it's fresh the file doesnt exists and as soon as the read() is executed,
            // it will obviously throw a FileNotFoundException
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Getter
    public static class CacheData {
        /**
         * Any field may be null when the server omitted it or the file predates add-on support.
         */
        private final String signature, gracePeriodSignature, addonsSignature;
        private final long gracePeriodExpiry;
        private final List<String> addons;

        public CacheData(String signature, String gracePeriodSignature, long gracePeriodExpiry, List<String> addons, String addonsSignature) {
            this.signature = signature;
            this.gracePeriodSignature = gracePeriodSignature;
            this.gracePeriodExpiry = gracePeriodExpiry;
            this.addons = addons;
            this.addonsSignature = addonsSignature;
        }
    }
}
