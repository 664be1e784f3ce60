/*
 * Gathers a health report for the plugin. Each check appends one or more lines to a shared list; a
 * line holds a status (pass, warn or fail), a section label, a text and an optional hint. run
 * performs most checks at once on the calling thread. It runs the database probe on the async
 * service and starts the chest-shop check, which schedules block inspections chunk by chunk. The
 * future it returns completes only after those two finish, so render belongs in that completion.
 * render then translates the lines, grouping them by label in the fixed ORDER.
 */
package com.norsavo.phoenixshop.internal;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.ShopPlatform;
import com.norsavo.phoenixshop.auctionhouse.AuctionConfiguration;
import com.norsavo.phoenixshop.auctionhouse.AuctionManager;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.lib.common.services.services.database.DatabaseProvider;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.utility.TimeUtil;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.Addon;
import com.norsavo.phoenixshop.sdk.hooks.floodgate.FloodgateHookProvider;
import com.norsavo.phoenixshop.sdk.hooks.geyser.GeyserHookProvider;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Runs diagnostic checks on the plugin setup and renders them as a translated report.
 */
public final class Doctor {

    /**
     * A connection whose open-and-validate time exceeds this many milliseconds turns a working
     * database into a warning.
     */
    private static final long SLOW_DATABASE_MILLIS = 250;
    /**
     * Passed to Connection.isValid as its timeout in seconds.
     */
    private static final int DATABASE_TIMEOUT_SECONDS = 3;
    /**
     * The most entries named in one list; examples sums up the rest as a count.
     */
    private static final int EXAMPLES = 5;
    /**
     * Upper bound on waiting for the chunk inspections; after it passes, the chest-shop lines are
     * written from whatever was gathered by then.
     */
    private static final long CHUNK_CHECK_TIMEOUT_SECONDS = 10;
    /**
     * render walks the sections in this order, so every label a check uses must be listed here or
     * its lines are never shown.
     */
    private static final String[] ORDER = {"license", "server", "bedrock", "database", "currencies",
        "config", "items", "chest-shops", "auction-house", "addons"};

    private final PhoenixShop plugin;
    /**
     * Lines are added from the calling thread, the async database task and the chest-shop
     * completion, hence the synchronized wrapper. render also locks the list while iterating, as
     * synchronized lists require.
     */
    private final List<Line> lines = Collections.synchronizedList(new ArrayList<>());

    private Doctor(PhoenixShop plugin) {
        this.plugin = plugin;
    }

    /** Runs every check and completes with the ready doctor. */
    public static CompletableFuture<Doctor> run(PhoenixShop plugin) {
        Doctor doctor = new Doctor(plugin);

        // These checks add their lines immediately on the calling thread. Only the database and
        // chest-shop lines arrive later.
        doctor.checkLicense();
        doctor.checkServer();
        doctor.checkCurrencies();
        doctor.checkConfig();
        doctor.checkItems();
        doctor.checkAuctionHouse();
        doctor.checkAddons();

        // The provider is fetched here, before the probe is handed to the async service.
        DatabaseProvider database = plugin.getTransactionStore().getProvider();
        CompletableFuture<Void> databaseCheck = CompletableFuture.runAsync(
            () -> doctor.checkDatabase(database), Utilities.getAsyncService());

        // If either future completes exceptionally, the combined future does too and no doctor is
        // delivered.
        return CompletableFuture.allOf(databaseCheck, doctor.checkChestShops()).thenApply(done -> doctor);
    }

    /** The report as text lines, already translated. */
    public List<String> render() {
        List<String> output = new ArrayList<>();
        // Translations.t returns an array, and only its first entry is used, here and throughout.
        output.add(Translations.t("doctor.header")[0]);
        // For each label, every line is scanned. Several lines with the same label keep their
        // insertion order; for example, items can have both a bad-material and a bad-price line.
        for (String label : ORDER) {
            synchronized (lines) {
                for (Line line : lines) {
                    if (!line.label().equals(label)) continue;
                    output.add(Translations.t("doctor.line",
                        "%status%", Translations.t("doctor.status." + line.status().key())[0],
                        "%label%", Translations.t("doctor.labels." + line.label())[0],
                        "%text%", line.text())[0]);
                    // A null hint adds no extra line.
                    if (line.hint() != null) {
                        output.add(Translations.t("doctor.hint", "%hint%", line.hint())[0]);
                    }
                }
            }
        }
        return output;
    }

    private void add(Status status, String label, String text, String hint) {
        lines.add(new Line(status, label, text, hint));
    }

    /**
     * Looks up "doctor.text.<key>" with the placeholder pairs; hint does the same under
     * "doctor.hints.".
     */
    private static String text(String key, Object... placeholders) {
        return Translations.t("doctor.text." + key, placeholders)[0];
    }

    private static String hint(String key, Object... placeholders) {
        return Translations.t("doctor.hints." + key, placeholders)[0];
    }

    private void checkLicense() {
        ShopPlatform platform = plugin.getPlatform();
        switch (platform.getLicenseState()) {
            case NOT_NEEDED -> add(Status.PASS, "license", text("license-free"), null);
            case VALID -> add(Status.PASS, "license", text("license-valid"), null);
            // The remaining grace time is given in milliseconds and cut down to whole seconds, so
            // 90500 ms shows as 90 s. Any state not listed falls into the default "checking"
            // warning.
            case GRACE -> add(Status.WARN, "license", text("license-grace",
                "%time%", TimeUtil.formatSecondsShort((int) (platform.getGraceTimeLeftMillis() / 1000))),
                hint("license-grace"));
            case LIMITED -> add(Status.FAIL, "license",
                text("license-limited", "%reason%", platform.describeLicenseProblem()),
                hint("license-limited"));
            default -> add(Status.WARN, "license", text("license-checking"), hint("license-checking"));
        }
    }

    private void checkServer() {
        // The server line always passes; it only reports Folia or the server name, plus the Bukkit
        // version.
        add(Status.PASS, "server", plugin.getScheduler().isFolia()
            ? text("server-folia", "%version%", Bukkit.getBukkitVersion())
            : text("server-paper", "%software%", Bukkit.getName(), "%version%", Bukkit.getBukkitVersion()), null);

        // Floodgate takes precedence: with it enabled, the Bedrock line passes even if Geyser is
        // also on. Geyser alone warns, and neither passes.
        if (plugin.getHookRegistry().isHookEnabled(FloodgateHookProvider.class)) {
            add(Status.PASS, "bedrock", text("bedrock-floodgate"), null);
        } else if (plugin.getHookRegistry().isHookEnabled(GeyserHookProvider.class)) {
            add(Status.WARN, "bedrock", text("bedrock-geyser-only"), hint("bedrock-geyser-only"));
        } else {
            add(Status.PASS, "bedrock", text("bedrock-none"), null);
        }
    }

    private void checkCurrencies() {
        List<String> working = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        List<String> plugins = new ArrayList<>();

        for (String name : plugin.getCurrencies().names()) {
            Currency currency = plugin.getCurrencies().get(name);
            // A name with no currency entry counts toward neither list.
            if (currency == null) continue;

            if (currency.getProvider().isAvailable()) {
                working.add(name);
            } else {
                missing.add(name);
                // Provider plugin names are kept without duplicates, for the hint.
                if (!plugins.contains(currency.getPluginName())) plugins.add(currency.getPluginName());
            }
        }

        // If nothing is configured, or nothing is available, the section fails; a mix warns; all
        // available passes. For example, working [a] with missing [b] gives a warning naming both
        // lists.
        if (working.isEmpty() && missing.isEmpty()) {
            add(Status.FAIL, "currencies", text("currencies-none"), hint("currencies-none"));
        } else if (working.isEmpty()) {
            add(Status.FAIL, "currencies",
                text("currencies-missing", "%currencies%", String.join(", ", missing)),
                hint("currencies-missing", "%plugins%", String.join(", ", plugins)));
        } else if (!missing.isEmpty()) {
            add(Status.WARN, "currencies",
                text("currencies-some-missing", "%working%", String.join(", ", working),
                    "%currencies%", String.join(", ", missing)),
                hint("currencies-missing", "%plugins%", String.join(", ", plugins)));
        } else {
            add(Status.PASS, "currencies", text("currencies-ok", "%currencies%", String.join(", ", working)), null);
        }
    }

    private void checkConfig() {
        // Copied into a list so examples can take a subList of it.
        List<String> broken = new ArrayList<>(plugin.getShopsManager().getBroken());

        if (broken.isEmpty()) {
            add(Status.PASS, "config", text("config-ok",
                "%shops%", String.valueOf(plugin.getShopsManager().getShops().size())), null);
        } else {
            add(Status.FAIL, "config",
                text("config-broken", "%count%", String.valueOf(broken.size()), "%files%", examples(broken)),
                hint("config-broken"));
        }
    }

    private void checkItems() {
        List<String> unresolved = new ArrayList<>();
        List<String> badPrice = new ArrayList<>();
        int checked = 0;

        for (Shop shop : plugin.getShopsManager().getShops()) {
            for (Category category : shop.getCategories()) {
                for (ShopItem item : category.getItems()) {
                    checked++;
                    String location = shop.getIdentifier() + "/" + category.getIdentifier() + "/" + item.getIdentifier();

                    // One item can land in both lists.
                    if (!item.isSupported() || !item.isResolved()) unresolved.add(location);
                    if (!validPrice(item.getBuyPrice()) || !validPrice(item.getSellPrice())) badPrice.add(location);
                }
            }
        }

        // Without any problems, a single pass line reports how many items were checked. Otherwise,
        // bad material and bad price each add their own line, so the items section can show a
        // warning and a failure together.
        if (unresolved.isEmpty() && badPrice.isEmpty()) {
            add(Status.PASS, "items", text("items-ok", "%count%", String.valueOf(checked)), null);
            return;
        }

        if (!unresolved.isEmpty()) {
            add(Status.WARN, "items", text("items-bad-material",
                "%count%", String.valueOf(unresolved.size()), "%items%", examples(unresolved)),
                hint("items-bad-material"));
        }

        if (!badPrice.isEmpty()) {
            add(Status.FAIL, "items", text("items-bad-price",
                "%count%", String.valueOf(badPrice.size()), "%items%", examples(badPrice)),
                hint("items-bad-price"));
        }
    }

    /**
     * Zero and any finite positive value pass. NaN, both infinities and negatives such as -1 fail.
     */
    private static boolean validPrice(double price) {
        return !Double.isNaN(price) && !Double.isInfinite(price) && price >= 0;
    }

    /**
     * Checks whether every saved chest shop still has a supported container at its location.
     *
     * <p>Shops in unknown worlds are reported separately. Shops in unloaded
     * chunks are counted instead of inspected.</p>
     */
    private CompletableFuture<Void> checkChestShops() {
        // inspectable groups block coordinates under a "world;chunkX;chunkZ" key, and worlds maps
        // the same key to its World.
        Map<String, List<int[]>> inspectable = new HashMap<>();
        Map<String, World> worlds = new HashMap<>();
        List<String> unknownWorlds = new ArrayList<>();
        int shops = 0;

        for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
            // Pending shops, and containers that do not split into at least four parts, are
            // skipped without being counted.
            if (shop.isPending()) continue;
            String[] parts = shop.getContainer() == null ? new String[0] : shop.getContainer().split(";");
            // Expected form: "world;x;y;z".
            if (parts.length < 4) continue;

            World world = Bukkit.getWorld(parts[0]);
            // Each unknown world name is listed once, and its shops are not counted.
            if (world == null) {
                if (!unknownWorlds.contains(parts[0])) unknownWorlds.add(parts[0]);
                continue;
            }

            int x;
            int y;
            int z;
            try {
                x = Integer.parseInt(parts[1]);
                y = Integer.parseInt(parts[2]);
                z = Integer.parseInt(parts[3]);
            } catch (NumberFormatException ignored) {
                // A shop with non-numeric coordinates is skipped without being counted.
                continue;
            }

            shops++;
            // Group the shops by chunk so each chunk is checked in one task.
            String region = world.getName() + ";" + (x >> 4) + ";" + (z >> 4);
            worlds.put(region, world);
            inspectable.computeIfAbsent(region, key -> new ArrayList<>()).add(new int[]{x, y, z});
        }

        // Copied into an effectively final local because the completion lambda cannot capture the
        // changing shops counter.
        int checked = shops;
        AtomicInteger skipped = new AtomicInteger();
        // skipped and missing are filled from the scheduled tasks, which is why both are
        // thread-safe types.
        Queue<String> missing = new ConcurrentLinkedQueue<>();
        List<CompletableFuture<Void>> regions = new ArrayList<>();

        for (Map.Entry<String, List<int[]>> entry : inspectable.entrySet()) {
            World world = worlds.get(entry.getKey());
            List<int[]> locations = entry.getValue();
            // The first location stands for the whole chunk, both for where the task is scheduled
            // and for the loaded test.
            int[] anchor = locations.get(0);
            // Each region future is completed either in the task's finally block or when
            // scheduling throws, so allOf does not wait on a task that has run or failed to start.
            CompletableFuture<Void> region = new CompletableFuture<>();
            regions.add(region);

            try {
                plugin.getScheduler().runSync(new Location(world, anchor[0], anchor[1], anchor[2]), () -> {
                    try {
                        if (!world.isChunkLoaded(anchor[0] >> 4, anchor[2] >> 4)) {
                            // Unloaded chunks are counted, not loaded.
                            skipped.addAndGet(locations.size());
                            return;
                        }

                        for (int[] point : locations) {
                            Block block = world.getBlockAt(point[0], point[1], point[2]);
                            // Blocks the manager accepts, plus ender chests, count as present.
                            // Anything else is recorded as "world x, y, z".
                            if (!PlayerShopsManager.isSupported(block) && block.getType() != Material.ENDER_CHEST) {
                                missing.add(world.getName() + " " + point[0] + ", " + point[1] + ", " + point[2]);
                            }
                        }
                    } finally {
                        region.complete(null);
                    }
                });
            } catch (RuntimeException ex) {
                // Scheduling failed, so these shops count as unchecked.
                skipped.addAndGet(locations.size());
                region.complete(null);
            }
        }

        // Once the timeout passes, the lines below are written from what has been collected so
        // far.
        return CompletableFuture.allOf(regions.toArray(new CompletableFuture[0]))
            .completeOnTimeout(null, CHUNK_CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .thenRun(() -> {
                if (!unknownWorlds.isEmpty()) {
                    add(Status.FAIL, "chest-shops",
                        text("chest-shops-missing-world", "%worlds%", String.join(", ", unknownWorlds)),
                        hint("chest-shops-missing-world"));
                }

                // Unknown worlds and missing containers each add their own line. A pass is written
                // only when there are neither. It reports all counted shops next to those left in
                // unloaded or unscheduled chunks; for example, 12 shops with 3 unloaded.
                if (!missing.isEmpty()) {
                    add(Status.WARN, "chest-shops",
                        text("chest-shops-missing-container",
                            "%count%", String.valueOf(missing.size()), "%shops%", examples(new ArrayList<>(missing))),
                        hint("chest-shops-missing-container"));
                } else if (unknownWorlds.isEmpty()) {
                    add(Status.PASS, "chest-shops",
                        text("chest-shops-ok", "%count%", String.valueOf(checked), "%unloaded%", String.valueOf(skipped.get())),
                        null);
                }
            });
    }

    private void checkAuctionHouse() {
        AuctionConfiguration configuration = plugin.getAuctionHouse().getConfiguration();
        AuctionManager manager = plugin.getAuctionHouse().getManager();

        // A missing or disabled configuration passes. An enabled house with no manager fails.
        // Limited mode warns but still reports the listing count.
        if (configuration == null || !configuration.isEnabled()) {
            add(Status.PASS, "auction-house", text("auction-house-off"), null);
        } else if (manager == null) {
            add(Status.FAIL, "auction-house", text("auction-house-failed"), hint("auction-house-failed"));
        } else if (plugin.getLimitedMode().isActive()) {
            add(Status.WARN, "auction-house", text("auction-house-limited",
                "%listings%", String.valueOf(manager.listings().size())), hint("license-limited"));
        } else {
            add(Status.PASS, "auction-house", text("auction-house-ok",
                "%listings%", String.valueOf(manager.listings().size())), null);
        }
    }

    private void checkAddons() {
        List<String> running = new ArrayList<>();
        List<String> stopped = new ArrayList<>();

        for (Addon addon : plugin.getAddonRegistry().getAddonsLookupMap().values()) {
            if (addon.isEnabled()) running.add(addon.getName());
            else stopped.add(addon.getName());
        }

        // Limited mode is checked first, so it warns with the stopped count even when every addon
        // runs. Otherwise stopped addons warn, and having none at all passes with a lite or plain
        // message.
        if (plugin.getLimitedMode().isActive()) {
            add(Status.WARN, "addons", text("addons-limited", "%count%", String.valueOf(stopped.size())),
                hint("license-limited"));
        } else if (!stopped.isEmpty()) {
            add(Status.WARN, "addons", text("addons-stopped", "%addons%", String.join(", ", stopped)),
                hint("addons-stopped"));
        } else if (running.isEmpty()) {
            add(Status.PASS, "addons", text(plugin.isLite() ? "addons-lite" : "addons-none"), null);
        } else {
            add(Status.PASS, "addons", text("addons-ok", "%addons%", String.join(", ", running)), null);
        }
    }

    private void checkDatabase(DatabaseProvider database) {
        // Runs on the async service thread; a missing provider or data source fails without trying
        // to connect.
        if (database == null || database.getDataSource() == null) {
            add(Status.FAIL, "database", text("database-missing"), hint("database"));
            return;
        }

        String type = database.getType() == null ? "?" : database.getType().name();
        // Timing starts before the connection is opened, so it covers both getConnection and
        // isValid. For example, 300 ms is above 250 and warns.
        long started = System.nanoTime();

        // try-with-resources returns the connection on every path, including the early return.
        try (Connection connection = database.getDataSource().getConnection()) {
            if (!connection.isValid(DATABASE_TIMEOUT_SECONDS)) {
                add(Status.FAIL, "database", text("database-invalid", "%type%", type), hint("database"));
                return;
            }

            long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
            if (millis > SLOW_DATABASE_MILLIS) {
                add(Status.WARN, "database",
                    text("database-slow", "%type%", type, "%ms%", String.valueOf(millis)), hint("database-slow"));
            } else {
                add(Status.PASS, "database",
                    text("database-ok", "%type%", type, "%ms%", String.valueOf(millis)), null);
            }
        } catch (Exception exception) {
            // Any exception, including one from getConnection, becomes a failure. String.valueOf
            // turns a null message into "null".
            add(Status.FAIL, "database",
                text("database-error", "%type%", type, "%error%", String.valueOf(exception.getMessage())),
                hint("database"));
        }
    }

    private static String examples(List<String> values) {
        // With EXAMPLES = 5, a list of 7 gives the first five joined by commas, passed to the
        // and-more text with %more% set to 2. Five or fewer entries are simply joined.
        List<String> sample = values.subList(0, Math.min(EXAMPLES, values.size()));
        String joined = String.join(", ", sample);
        return values.size() > EXAMPLES
            ? Translations.t("doctor.text.and-more", "%list%", joined,
                "%more%", String.valueOf(values.size() - EXAMPLES))[0]
            : joined;
    }

    private enum Status {
        PASS,
        WARN,
        FAIL;

        String key() {
            // Lower-cased with Locale.ROOT for the "doctor.status." translation key, so WARN
            // becomes "warn".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One report entry; hint may be null.
     */
    private record Line(Status status, String label, String text, String hint) {
    }
}
