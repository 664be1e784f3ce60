/*
 * Keeps a shop server in sync with a remote dashboard service over HTTP. A repeating main-thread
 * tick takes a server snapshot and, on the first run and every thirtieth after it, builds the shop
 * catalogue in slices across server ticks. The upload is then queued on the store's worker, which
 * registers once, posts up to five batches of transactions and queued events along with any
 * pending catalogue, and moves the saved cursor only after each post succeeds. Failures back off
 * exponentially and are retried on a later tick. Call load first and unload to stop.
 */
package com.norsavo.phoenixshop.dashboard;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.lib.common.utils.api.dashboard.DashboardHttp;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.Addon;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.core.ServerIdentity;
import com.norsavo.phoenixshop.storage.models.Transaction;
import com.norsavo.phoenixshop.util.Text;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * The web dashboard sync: on an interval it uploads new transactions, queued
 * events and the shop catalogue to the dashboard service. Network and storage
 * work runs on the single {@link DashboardStore} worker thread, so the sync state
 * is only ever read or written in order.
 */
public class Dashboard {
    public static final String DEFAULT_URL = "https://api.vendor.example/v4/shop";

    /**
     * Keys of rows in the store's key/value state table; REGISTERED holds the text "true" or
     * "false".
     */
    private static final String SERVER_ID = "server-id";
    private static final String SECRET = "server-secret";
    private static final String CURSOR = "transaction-cursor";
    private static final String REGISTERED = "registered";

    /**
     * Scheduler delays are in server ticks at 20 per second, so the first tick comes after 30
     * seconds and then one runs every minute. With CATALOG_EVERY at 30, the catalogue is rebuilt
     * about every half hour.
     */
    private static final long FIRST_TICK = 20L * 30;
    private static final long TICK_PERIOD = 20L * 60;
    private static final int CATALOG_EVERY = 30;
    /**
     * A catalogue slice stops adding shops once it has counted this many items. BATCH caps rows
     * and events per post and MAX_BATCHES caps posts per upload, so one run sends at most 2500
     * transactions.
     */
    private static final int CATALOG_ITEMS_PER_TICK = 200;
    private static final int BATCH = 500;
    private static final int MAX_BATCHES = 5;

    /**
     * The backoff in milliseconds is RETRY_BASE shifted left by the failure count (capped at
     * RETRY_SHIFT_CAP), then capped at RETRY_MAX. One failure waits 2 minutes, five wait 32
     * minutes, and six or more wait the full hour. KEEP_EVENTS is 30 days in milliseconds.
     */
    private static final long RETRY_BASE = 60_000L;
    private static final long RETRY_MAX = 3_600_000L;
    private static final int RETRY_SHIFT_CAP = 6;
    private static final long KEEP_EVENTS = 30L * 24 * 60 * 60 * 1000L;

    /**
     * Bytes drawn for a new secret, which becomes 64 hex characters.
     */
    private static final int SECRET_BYTES = 32;
    private static final int NOT_FOUND = 404;

    private static final Gson GSON = new Gson();

    private final PhoenixShop plugin;
    /**
     * Null until load finds the dashboard switched on, and null again after unload. The public
     * methods copy it into a local first, so an unload in between cannot null it mid-call.
     */
    private DashboardStore store;
    private DashboardHttp client;
    private Task task;

    /**
     * Volatile because these values cross threads: prepare and send set the credentials and cursor
     * on the worker, while tick and catalogStep publish server and catalog from the main thread
     * for send to read.
     */
    private volatile String serverId;
    private volatile String secret;
    private volatile long cursor;
    private volatile boolean registered;
    private volatile long lastSuccess;
    private volatile String lastError;
    private volatile JsonObject server;
    private volatile JsonObject catalog;

    // failures and nextAttempt change on the worker thread; ticks and cataloguing on the main thread.
    private int failures;
    private long nextAttempt;
    private int ticks;
    private boolean cataloguing;

    public Dashboard(PhoenixShop plugin) {
        this.plugin = plugin;
    }

    /** Whether the dashboard is switched on and started. */
    public boolean isEnabled() {
        return store != null;
    }

    /** Opens the dashboard's storage and starts the sync job if it is switched on. */
    public void load() throws SQLException {
        // Leaving store null here is what keeps event, link and pending from doing any work.
        if (!plugin.getConfiguration().isWebDashboardEnabled()) return;

        String url = plugin.getConfiguration().getWebDashboardUrl();
        store = new DashboardStore(plugin, plugin.getTransactionStore().getProvider());
        store.open();
        // A blank or missing URL falls back to DEFAULT_URL, and surrounding whitespace is trimmed.
        client = new DashboardHttp(url == null || url.trim().isEmpty() ? DEFAULT_URL : url.trim(),
                plugin.getName() + "-Dashboard");
        // prepare is queued before the first tick is scheduled, and the worker runs tasks in
        // order, so credentials and cursor are loaded before any upload or link runs.
        store.execute(this::prepare);
        task = plugin.getScheduler().scheduleSync(this::tick, FIRST_TICK, TICK_PERIOD);
    }

    /** Stops the sync job and waits for the worker to finish its queued tasks. */
    public void unload() {
        if (task != null) {
            // The task is cancelled before the store closes, so no new tick queues work and
            // catalogStep sees task as null. Tasks already queued still run while close waits.
            task.cancel();
            task = null;
        }
        if (store != null) {
            store.close();
            store = null;
        }
    }

    /**
     * Queues an event for the next upload. A no-op while the dashboard is disabled.
     */
    public void event(String type, Map<String, ?> data) {
        DashboardStore target = store;
        if (target == null) return;

        // The id and time are fixed on the calling thread, and data is turned into JSON text now,
        // so later changes to the map do not reach the queued event.
        DashboardStore.StoredEvent event = new DashboardStore.StoredEvent(
                UUID.randomUUID().toString(), type, System.currentTimeMillis(), GSON.toJson(data));
        target.execute(() -> {
            try {
                target.addEvent(event);
            } catch (SQLException ex) {
                plugin.getLogger().error("Could not queue a web dashboard event", ex);
            }
        });
    }

    /**
     * Registers the server if needed, asks the service for a dashboard link and
     * delivers the answer on the main thread. Delivers {@code null} while the
     * dashboard is disabled or when the service cannot be reached.
     */
    public void link(Consumer<JsonObject> done) {
        DashboardStore target = store;
        if (target == null) {
            done.accept(null);
            return;
        }

        target.execute(() -> {
            JsonObject answer;
            try {
                // Registration comes first because the link request is sent with the registered id
                // and secret. Either failure sets lastError and delivers null.
                register();
                answer = client.post("/link", new JsonObject(), serverId, secret);
            } catch (IOException | DashboardHttp.Failure ex) {
                lastError = ex.getMessage();
                answer = null;
            }
            JsonObject result = answer;
            // The consumer runs on the main thread in both outcomes.
            plugin.getScheduler().runSync(() -> done.accept(result));
        });
    }

    /**
     * How much data is waiting for the next upload — fresh transactions plus queued
     * events. {@code -1} when it cannot be read.
     */
    public void pending(Consumer<Integer> shown) {
        DashboardStore target = store;
        if (target == null) {
            // A disabled dashboard reports 0 rather than -1, which is kept for a failed read.
            shown.accept(0);
            return;
        }

        target.execute(() -> {
            int count;
            try {
                // Counts transactions after cursor, the last id the service confirmed. That count
                // is cast to int before it is added to the event count.
                count = target.countEvents() + (int) plugin.getTransactionStore().countAfter(cursor);
            } catch (SQLException ex) {
                count = -1;
            }
            int result = count;
            plugin.getScheduler().runSync(() -> shown.accept(result));
        });
    }

    /**
     * Runs on the worker. If either the id or the secret is missing, both are regenerated and
     * registration is reset so the new pair is sent to /register. A stored cursor that is not a
     * number is logged after serverId and secret are already set, so cursor stays 0 and registered
     * stays false. An SQL failure leaves serverId null, which makes upload return early.
     */
    private void prepare() {
        try {
            String id = store.get(SERVER_ID);
            String key = store.get(SECRET);
            if (id == null || key == null) {
                id = UUID.randomUUID().toString();
                key = randomSecret();
                store.set(SERVER_ID, id);
                store.set(SECRET, key);
                store.set(REGISTERED, "false");
            }

            String saved = store.get(CURSOR);
            serverId = id;
            secret = key;
            cursor = saved == null ? 0L : Long.parseLong(saved);
            registered = "true".equals(store.get(REGISTERED));
        } catch (SQLException | NumberFormatException ex) {
            plugin.getLogger().error("Could not read the web dashboard state", ex);
        }
    }

    private static String randomSecret() {
        byte[] bytes = new byte[SECRET_BYTES];
        StringBuilder hex = new StringBuilder();
        new SecureRandom().nextBytes(bytes);
        // %02x renders each signed byte as two lowercase hex digits.
        for (byte part : bytes) hex.append(String.format("%02x", part));
        return hex.toString();
    }

    /**
     * Runs on the main thread each period; the server snapshot is taken here because it calls
     * Bukkit. On a catalogue tick the upload waits for the end of the catalogue build instead. If
     * a build is still running on such a tick, the tick uploads as normal.
     */
    private void tick() {
        server = serverInfo();
        if (ticks++ % CATALOG_EVERY == 0 && !cataloguing) {
            cataloguing = true;
            catalogStep(new ArrayList<>(plugin.getShopsManager().getShops()), new JsonArray(), 0);
            return;
        }
        upload(store);
    }

    private void upload(DashboardStore target) {
        // A null store after unload queues nothing.
        if (target != null) target.execute(this::upload);
    }

    // Builds the catalogue a few shops at a time on the main thread, so the server
    // never stalls for the whole of it.
    private void catalogStep(List<Shop> shops, JsonArray built, int from) {
        // Set to null by unload. This ends an unfinished build and clears the flag so a later load
        // can start a new one.
        if (task == null) {
            cataloguing = false;
            return;
        }

        int index = from;
        int items = 0;
        // Whole shops are added until the item count reaches the limit, so a slice can go past it.
        // With shops of 150, 100 and 50 items, the first slice takes the first two (250 items) and
        // the next tick takes the third.
        while (index < shops.size() && items < CATALOG_ITEMS_PER_TICK) {
            Shop shop = shops.get(index++);
            built.add(shop(shop));
            for (Category category : shop.getCategories()) items += category.getItems().size();
        }

        if (index < shops.size()) {
            int next = index;
            // The same shop list and partly built array carry over to the next server tick.
            plugin.getScheduler().runSync(() -> catalogStep(shops, built, next), 1L);
            return;
        }

        JsonObject root = new JsonObject();
        root.addProperty("time", System.currentTimeMillis());
        root.add("shops", built);
        // Published for send, which attaches it to the next post and clears it once that post
        // succeeds.
        catalog = root;
        cataloguing = false;
        upload(store);
    }

    private void upload() {
        long now = System.currentTimeMillis();
        // Skips while a backoff is running, or when prepare could not load an id.
        if (now < nextAttempt || serverId == null) return;

        try {
            register();

            boolean more = true;
            // The first batch is sent even when empty, so each run posts the server snapshot.
            // Later batches run only while the previous one came back full.
            for (int batch = 0; batch < MAX_BATCHES && more; batch++) {
                more = send(batch == 0);
            }

            // Events older than 30 days are dropped whether or not they were sent. This runs only
            // after every batch has succeeded.
            store.trimEvents(now - KEEP_EVENTS);
            failures = 0;
            lastSuccess = now;
            lastError = null;
        } catch (IOException | SQLException | DashboardHttp.Failure ex) {
            failed(now, ex);
        }
    }

    private String license() {
        String license = plugin.getConfiguration().getProductLicense();
        // A license is reported only on the premium edition, and a value starting with "%%" counts
        // as none.
        return plugin.getEdition() == Edition.PREMIUM && license != null && !license.startsWith("%%")
                ? license : null;
    }

    private void register() throws IOException, DashboardHttp.Failure {
        // Skips once registered; failed resets the flag on a 404 so the next attempt registers
        // again.
        if (registered) return;

        JsonObject body = new JsonObject();
        body.addProperty("server_id", serverId);
        body.addProperty("secret", secret);
        body.addProperty("edition", plugin.getEdition().name());

        String license = license();
        if (license != null) body.addProperty("license", license);

        // The register call passes no secret, because the secret itself travels in the body. Later
        // requests pass it alongside the id.
        client.post("/register", body, serverId, null);
        // The flag is set in memory even if saving it fails, so in that case only a restart would
        // register again.
        registered = true;
        try {
            store.set(REGISTERED, "true");
        } catch (SQLException ex) {
            plugin.getLogger().error("Could not save the web dashboard registration", ex);
        }
    }

    /**
     * Sends one batch and advances once the server confirms it. The cursor and the
     * sent events move forward only after the push is accepted, so a failed upload
     * is sent again in full on the next run.
     */
    private boolean send(boolean always) throws IOException, SQLException, DashboardHttp.Failure {
        List<Transaction> rows = plugin.getTransactionStore().after(cursor, BATCH);
        List<DashboardStore.StoredEvent> events = store.events(BATCH);
        JsonObject shops = catalog;
        // An empty later batch with no pending catalogue posts nothing, and returning false ends
        // the batch loop.
        if (!always && rows.isEmpty() && events.isEmpty() && shops == null) return false;

        JsonObject body = new JsonObject();
        body.add("server", server == null ? new JsonObject() : server);
        body.add("transactions", transactions(rows));
        body.add("events", events(events));
        if (shops != null) body.add("catalog", shops);

        client.post("/events", body, serverId, secret);

        if (!rows.isEmpty()) {
            // The cursor moves to the last returned row's id and is saved, so the next query
            // starts after it even after a restart.
            cursor = rows.get(rows.size() - 1).getId();
            store.set(CURSOR, String.valueOf(cursor));
        }
        store.removeEvents(events);
        // Cleared only if catalogStep has not published a newer catalogue during the post;
        // clearing it anyway would lose that newer one.
        if (shops != null && catalog == shops) catalog = null;

        // A full list means more may be waiting: with 500 rows and 3 events this returns true.
        return rows.size() >= BATCH || events.size() >= BATCH;
    }

    private void failed(long now, Exception ex) {
        failures++;
        lastError = ex.getMessage();
        // The third failure in a row waits 60 000 << 3 = 480 000 ms, which is 8 minutes.
        nextAttempt = now + Math.min(RETRY_MAX, RETRY_BASE << Math.min(failures, RETRY_SHIFT_CAP));

        // A 404 means the service does not accept the data yet: the server registers
        // again on the next attempt, the data is kept, and only debug mode logs it.
        if (ex instanceof DashboardHttp.Failure
                && ((DashboardHttp.Failure) ex).getStatus() == NOT_FOUND) {
            registered = false;
            if (plugin.getConfiguration().isDebug()) {
                plugin.getLogger().info("The web dashboard does not accept shop data yet; it is kept and sent later.");
            }
            return;
        }

        // failures is reset by a successful upload, so this warns once per streak. A 404 still
        // counts toward failures, so a later failure in the same streak is not warned.
        if (failures == 1) {
            plugin.getLogger().warn("Could not send shop data to the web dashboard: " + ex.getMessage()
                    + ". It is kept and sent later.");
        }
    }

    private static JsonArray transactions(List<Transaction> rows) {
        JsonArray array = new JsonArray();
        for (Transaction row : rows) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", row.getId());
            entry.addProperty("time", row.getTimestamp());
            entry.addProperty("player_uuid", row.getPlayerUuid());
            entry.addProperty("player_name", row.getPlayerName());
            entry.addProperty("shop", row.getShop());
            entry.addProperty("item", row.getItem());
            entry.addProperty("kind", row.getKind());
            entry.addProperty("amount", row.getAmount());
            entry.addProperty("item_count", row.getItemCount());
            entry.addProperty("price", row.getPrice());
            entry.addProperty("currency", row.getCurrency());
            entry.addProperty("source", row.getSource());
            entry.addProperty("reverted", row.isReverted());
            array.add(entry);
        }
        return array;
    }

    private static JsonArray events(List<DashboardStore.StoredEvent> stored) {
        JsonArray array = new JsonArray();
        for (DashboardStore.StoredEvent event : stored) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", event.id);
            entry.addProperty("type", event.type);
            entry.addProperty("time", event.time);
            try {
                // Event data was stored as JSON text and is embedded as parsed JSON. If it no
                // longer parses, the raw text is sent as a string instead.
                entry.add("data", JsonParser.parseString(event.data));
            } catch (RuntimeException ex) {
                entry.addProperty("data", event.data);
            }
            array.add(entry);
        }
        return array;
    }

    // ------------------------------ server info ------------------------------

    /**
     * The snapshot of this server shown on the dashboard.
     */
    private JsonObject serverInfo() {
        JsonObject info = new JsonObject();
        // Null when no plugin of that name is loaded, in which case an empty plugin_version is
        // sent.
        Plugin bukkit = Bukkit.getPluginManager().getPlugin(plugin.getName());

        info.addProperty("instance_id", ServerIdentity.getServerUUID().toString());
        String license = license();
        if (license != null) info.addProperty("license", license);
        info.addProperty("edition", plugin.getEdition().name());

        info.addProperty("plugin_version", bukkit == null ? "" : bukkit.getDescription().getVersion());
        info.addProperty("software", Bukkit.getName());
        info.addProperty("server_version", Bukkit.getVersion());
        info.addProperty("minecraft_version", Bukkit.getBukkitVersion());
        info.addProperty("online_players", Bukkit.getOnlinePlayers().size());
        info.addProperty("max_players", Bukkit.getMaxPlayers());
        info.addProperty("time", System.currentTimeMillis());

        JsonArray addons = new JsonArray();
        // Only addon names are sent, in the order of the registry's map values.
        for (Addon addon : plugin.getAddonRegistry().getAddonsLookupMap().values()) addons.add(addon.getName());
        info.add("addons", addons);
        return info;
    }

    // ------------------------------ shop data ------------------------------

    /**
     * A shop with its categories and items. Display names are reduced to plain text.
     */
    private JsonObject shop(Shop shop) {
        JsonObject shopJson = new JsonObject();
        JsonArray categories = new JsonArray();

        shopJson.addProperty("id", shop.getIdentifier());
        shopJson.addProperty("name", Text.strip(shop.getDisplayName()));

        for (Category category : shop.getCategories()) {
            JsonObject categoryJson = new JsonObject();
            JsonArray items = new JsonArray();

            categoryJson.addProperty("id", category.getIdentifier());
            categoryJson.addProperty("name", Text.strip(category.getDisplayName()));
            categoryJson.addProperty("parent", category.getParent());

            for (ShopItem item : category.getItems()) items.add(item(shop, item));
            categoryJson.add("items", items);
            categories.add(categoryJson);
        }

        shopJson.add("categories", categories);
        return shopJson;
    }

    private JsonObject item(Shop shop, ShopItem item) {
        JsonObject json = new JsonObject();
        json.addProperty("id", item.getIdentifier());

        // Anything that fails while building the stack or looking up the currency becomes an error
        // field holding the exception's class name. The item is still sent with its prices and
        // lots.
        try {
            ItemStack built = item.build();
            Currency currency = plugin.getShopFacade().currencyOf(shop, item);
            json.addProperty("item", plugin.getTransactionStore().itemKey(built));
            json.addProperty("name", Text.strip(Text.itemName(built)));
            json.addProperty("material", built.getType().name());
            // A null currency is written as a JSON null.
            json.addProperty("currency", currency == null ? null : currency.getIdentifier());
        } catch (RuntimeException ex) {
            json.addProperty("error", ex.getClass().getSimpleName());
        }

        json.addProperty("buy_price", item.getBuyPrice());
        json.addProperty("sell_price", item.getSellPrice());
        json.addProperty("buy_amount", item.getLot(true));
        json.addProperty("sell_amount", item.getLot(false));
        return json;
    }

    // ------------------------------ introspection ------------------------------

    /** Whether this server is registered with the dashboard service. */
    public boolean isRegistered() {
        return registered;
    }

    public long getLastSuccess() {
        return lastSuccess;
    }

    public String getLastError() {
        return lastError;
    }
}
