/*
 * Runs one-time upgrade steps for a plugin and records, in the plugin's data folder, the highest
 * step id already handled. Each step has a numeric id or a date-like string. A subclass registers
 * its patches inside onLoad. load then clears the list, calls onLoad and runs runPatches, all
 * under the list's monitor, so no other addPatch call can interleave. runPatches orders patches by
 * toId and reads the stored id from patchs.json, falling back to migrations.json. It backs the
 * plugin up through PluginBackup, runs each patch with a greater id in ascending order, then
 * writes the last id back.
 */
package com.norsavo.phoenixshop.sdk.core.patcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;

public abstract class PluginPatcher<T extends Plugin> {
    private static final Gson GSON = new GsonBuilder().create();
    protected final T plugin;
    private final List<Patch> toLoadPatches = new ArrayList<>();
    public PluginPatcher(T plugin) {
        this.plugin = plugin;
    }

    public void addPatch(Patch runnable) {
        synchronized (toLoadPatches) {
            toLoadPatches.add(runnable);
        }
    }

    @Deprecated
    public void addPatch(long id, @NonNull PatchRunner runnable) {
        synchronized (toLoadPatches) {
            // The numeric id is kept as its decimal string, which toId's all-digits branch turns
            // back into the same number; the plugin argument is ignored.
            toLoadPatches.add(new Patch(String.valueOf(id)) {

                @Override
                public void run(Plugin plugin) throws Exception {
                    runnable.run();
                }
            });
        }
    }

    @Deprecated
    public void addPatch(String date, @NonNull PatchRunner runnable) {
        synchronized (toLoadPatches) {
            // The string is parsed by toId when patches are sorted, so anything toId cannot parse
            // makes the whole run fail with a NumberFormatException.
            toLoadPatches.add(new Patch(date) {

                @Override
                public void run(Plugin plugin) throws Exception {
                    runnable.run();
                }
            });
        }
    }

    public abstract void onLoad();

    public void load() {
        synchronized (toLoadPatches) {
            // Clearing first means each load holds only the patches onLoad registers this time,
            // not duplicates left from an earlier load.
            toLoadPatches.clear();
            onLoad();
            runPatches();
        }
    }

    public abstract static class Patch<T extends Plugin> {
        @Getter
        private final String currentDate;

        public Patch(String currentDate) {
            this.currentDate = currentDate;
        }

        public abstract void run(T plugin) throws Exception;
    }

    @FunctionalInterface
    public interface PatchRunner {
        void run() throws Exception;
    }

    private void runPatches() {
        // Sorting before collecting into a LinkedHashMap keeps ascending id order. If two patches
        // share an id, the merge keeps the later one, so with a stable sort the one registered
        // last wins.
        Map<Long, Patch> patchMap = toLoadPatches.stream()
                .sorted(Comparator.comparingLong(p -> toId(p.getCurrentDate())))
                .collect(Collectors.toMap(
                        p -> toId(p.getCurrentDate()),
                        p -> p,
                        (a, b) -> b,
                        LinkedHashMap::new
                ));

        long currentPatch = getCurrentPatchFromFile();
        // A negative value means neither state file exists, as on a fresh install. Nothing runs;
        // the highest known id is recorded, or 0 when there are no patches, so only patches added
        // later will ever run.
        if (currentPatch < 0) {
            plugin.getLogger().info("No patches to run.");
            OptionalLong latest = patchMap.keySet().stream().mapToLong(i -> i).max();
            if (latest.isPresent()) {
                saveCurrentPatchToFile(latest.getAsLong());
            } else {
                saveCurrentPatchToFile(0L);
            }
            return;
        }

        plugin.getLogger().info("Current patch: #" + currentPatch);
        long finalCurrentPatch = currentPatch;
        // Entries with an id equal to or below the stored one count as already applied.
        List<Map.Entry<Long, Patch>> patchesToRun = patchMap.entrySet().stream()
                .filter(entry -> entry.getKey() > finalCurrentPatch)
                .collect(Collectors.toList());

        if (patchesToRun.isEmpty()) {
            plugin.getLogger().info("No patches to run.");
            return;
        }

        plugin.getLogger().info("Founded some patches to run. Preparing a backup.");
        long start = System.currentTimeMillis();
        // The backup is taken only when at least one patch is pending, and before any of them
        // runs.
        PluginBackup.createBackup(plugin);
        long elapsed = System.currentTimeMillis() - start;
        plugin.getLogger().info("Backup completed. (" + elapsed + " ms)");
        for (Map.Entry<Long, Patch> entry : patchesToRun) {
            long patchId = entry.getKey();
            Patch patch = entry.getValue();
            try {
                patch.run(plugin);
                plugin.getLogger().info("Patch #" + patchId + " executed successfully.");
            } catch (Exception e) {
                plugin.getLogger().error("Error executing patch " + patchId, e);
            }
            currentPatch = patchId;
        }

        // The new id is written once, after the loop, so an interruption midway leaves the
        // previous id on disk.
        saveCurrentPatchToFile(currentPatch);
    }

    /**
     * "42" returns 42. "1.2.3-4:5" splits on '-' and ':' into "1.2.3", "4" and "5". Month, day,
     * hour and minute are padded to two digits and joined after the unpadded year as "102030405",
     * giving 102030405. Missing trailing parts become "00".
     */
    public static long toId(String date) {
        if (date.matches("\\d+")) {
            return Long.parseLong(date);
        }

        String[] parts = date.split("[-:]");
        String[] dateParts = parts[0].split("\\.");

        String year = dateParts.length > 0 ? dateParts[0] : "0000";
        String month = dateParts.length > 1 ? String.format("%02d", Integer.parseInt(dateParts[1])) : "00";
        String day = dateParts.length > 2 ? String.format("%02d", Integer.parseInt(dateParts[2])) : "00";
        String hour = parts.length > 1 ? String.format("%02d", Integer.parseInt(parts[1])) : "00";
        String minute = parts.length > 2 ? String.format("%02d", Integer.parseInt(parts[2])) : "00";

        return Long.parseLong(year + month + day + hour + minute);
    }

    /**
     * Returns -1 only when neither file exists. An existing file with no counter key, with empty
     * content, or that throws an IOException yields 0, which lets every patch with a positive id
     * run.
     */
    public long getCurrentPatchFromFile() {
        File patchsFile = new File(plugin.getDataFolder(), "patchs.json");
        File legacyFile = new File(plugin.getDataFolder(), "migrations.json");

        if (patchsFile.exists()) {
            try (FileReader reader = new FileReader(patchsFile)) {
                JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                if (jsonObject != null && jsonObject.has("currentPatch")) {
                    return jsonObject.get("currentPatch").getAsLong();
                }
            } catch (IOException e) {
                plugin.getLogger().error("Error reading patchs.json file.", e);
            }
            return 0L;
        } else if (legacyFile.exists()) {
            try (FileReader reader = new FileReader(legacyFile)) {
                JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                if (jsonObject != null && jsonObject.has("currentMigration")) {
                    return jsonObject.get("currentMigration").getAsLong();
                }
            } catch (IOException e) {
                plugin.getLogger().error("Error reading migrations.json file.", e);
            }
            return 0L;
        } else {
            plugin.getLogger().info("Patch files not found.");
        }
        return -1L;
    }

    /**
     * Overwrites the whole file with a single currentPatch property. If the file cannot be
     * created, the error is logged and nothing is written.
     */
    private void saveCurrentPatchToFile(long currentPatch) {
        File configFile = new File(plugin.getDataFolder(), "patchs.json");
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().error("Error creating patchs.json file.", e);
                return;
            }
        }

        try (FileWriter writer = new FileWriter(configFile)) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("currentPatch", currentPatch);
            GSON.toJson(jsonObject, writer);
        } catch (IOException e) {
            plugin.getLogger().error("Error writing patchs.json file.", e);
        }
    }

}
