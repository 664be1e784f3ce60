package com.norsavo.phoenixshop.lib.common.utils.api.dashboard;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norsavo.phoenixshop.sdk.api.scheduler.Scheduler;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;
import com.norsavo.phoenixshop.sdk.core.ServerIdentity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import lombok.Getter;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Streams this server's activity to the web dashboard.
 * <p>
 * Three feeds:
 * <ul>
 *   <li><b>Events</b> ({@link #event}) - something happened at a point in time. They are
 *       queued in memory, written to a <em>file</em> outbox and a batch is deleted only once
 *       the API accepted it.</li>
 *   <li><b>Counters</b> ({@link #count}) - how often something happens. Many increments are
 *       collapsed into one count per metric and key and are flushed with the events.</li>
 *   <li><b>Snapshot</b> - the plugin's current state, built on the main thread and
 *       <em>replaced</em> on every build instead of stored.</li>
 * </ul>
 * Add-ons ({@link #addons}) are listed in the {@code server} object.
 * <p>
 * Registration is remembered in an identity file. Only an HTTP 404 re-registers; other
 * errors retry the same id later.
 * <p>
 * The delivery work runs on one background thread; {@link #event} and {@link #count} only
 * append to thread-safe structures and are cheap to call from the main thread.
 */
public final class WebDashboard {

    public static final String DEFAULT_URL = "https://api.vendor-dashboard.example/v4/dashboard";

    /** Type of the event that carries the batched counters. */
    public static final String COUNTERS = "counters";

    private static final String FOLDER = "dashboard";
    private static final String IDENTITY = "identity.properties";
    private static final String OUTBOX = "outbox";
    private static final String SERVER_ID = "server-id";
    private static final String SECRET = "secret";
    private static final String REGISTERED = "registered";

    /** Half a minute after startup, then every minute. */
    private static final long FIRST_TICK = 30 * 20L;
    private static final long TICK_PERIOD = 60 * 20L;
    /** How often events are written to disk between two network ticks. */
    private static final long DRAIN_SECONDS = 5;
    /** A snapshot is built on every 30th tick. */
    private static final int SNAPSHOT_EVERY = 30;
    private static final int MAX_BATCHES = 5;
    private static final int MAX_QUEUED = 50_000;

    private static final long RETRY_BASE = 60_000L;
    private static final long RETRY_MAX = 60L * 60_000L;
    private static final int RETRY_SHIFT_CAP = 6;
    private static final long KEEP_EVENTS = 30L * 24 * 60 * 60_000L;
    private static final int SECRET_BYTES = 32;

    private static final String SEPARATOR = "\0";

    private static final Gson GSON = new Gson();

    private final Plugin plugin;
    private final Scheduler scheduler;
    private final String product;
    private final String edition;
    /** The license token, or null when it is blank or an unfilled placeholder. */
    private final String license;
    private final DashboardHttp http;
    private final File folder;
    private final DashboardOutbox outbox;
    private final ConcurrentLinkedQueue<JsonElement> queue = new ConcurrentLinkedQueue<>();
    /** Counters keyed by metric name plus separator plus key. */
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    private final AtomicLong queued = new AtomicLong();
    private volatile Supplier<JsonObject> snapshotSource;
    private volatile Supplier<Collection<String>> addonsSource;
    private volatile ScheduledExecutorService executor;
    private volatile Task task;

    private volatile String serverId;
    private volatile String secret;
    @Getter
    private volatile boolean registered;
    /** Whether this install is linked to an account, as last reported by the API. */
    @Getter
    private volatile boolean linked;
    @Getter
    private volatile long lastSuccess;
    @Getter
    private volatile String lastError;
    private volatile JsonObject server;
    private volatile JsonObject snapshot;
    // Owned exclusively by the delivery thread.
    private int failures;
    private long nextAttempt;
    private int ticks;
    private boolean overflowWarned;

    private WebDashboard(Plugin plugin, Scheduler scheduler, String product, String edition,
                         String license, String url) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.product = product;
        this.edition = edition;
        // A token starting with %% is an unfilled placeholder and is never sent.
        this.license = license == null || license.trim().isEmpty()
                || license.startsWith("%%") ? null : license.trim();
        this.http = new DashboardHttp(url == null || url.trim().isEmpty()
                ? DEFAULT_URL : url.trim(), plugin.getName() + "-Dashboard");
        this.folder = new File(plugin.getDataFolder(), FOLDER);
        this.outbox = new DashboardOutbox(new File(folder, OUTBOX));
    }

    /**
     * Starts the dashboard when enabled. The worker thread is created here, so nothing happens
     * while the switch is off.
     *
     * @param enabled the <code>web-dashboard.enabled</code> switch
     * @return the running dashboard, or <code>null</code> when it is disabled
     */
    public static WebDashboard start(Plugin plugin, Scheduler scheduler, String product,
                                     String edition, String license, String url, boolean enabled) {
        if (!enabled) {
            return null;
        }
        WebDashboard dashboard = new WebDashboard(plugin, scheduler, product, edition, license, url);
        dashboard.open();
        plugin.getLogger().info("The web dashboard is on: this server sends its " + plugin.getName()
                + " activity, including player names and UUIDs, to vendor-dashboard.example so the owner"
                + " can see it there. Turn off web-dashboard.enabled in config.yml to stop it.");
        return dashboard;
    }

    /**
     * Registers the source of the plugin's snapshot. It is called on the main thread every
     * 30th tick.
     */
    public WebDashboard snapshots(Supplier<JsonObject> source) {
        this.snapshotSource = source;
        return this;
    }

    /**
     * Registers the source of the installed add-on list. It runs on the main thread on every
     * tick, so the dashboard notices an add-on installed after startup.
     */
    public WebDashboard addons(Supplier<Collection<String>> source) {
        this.addonsSource = source;
        return this;
    }

    private void open() {
        // The thread is a daemon, so a missed stop() does not keep the JVM alive. All outbox and
        // retry state is touched only from this single thread.
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, plugin.getName() + "-Dashboard");
            thread.setDaemon(true);
            return thread;
        });
        // Identity loading runs first on the worker, so it happens before any drain or upload
        // queued after it.
        executor.execute(this::prepare);
        executor.scheduleWithFixedDelay(this::drainSafely, DRAIN_SECONDS, DRAIN_SECONDS,
                TimeUnit.SECONDS);
        task = scheduler.scheduleSync(this::tick, FIRST_TICK, TICK_PERIOD);
    }

    /** Stops uploads and closes the worker thread. */
    public void stop() {
        Task running = task;
        if (running != null) {
            running.cancel();
            task = null;
        }
        ScheduledExecutorService service = executor;
        if (service == null) {
            return;
        }
        executor = null;
        // shutdown() lets a running upload finish within DRAIN_SECONDS. Tasks still pending are
        // dropped.
        service.shutdown();
        try {
            if (!service.awaitTermination(DRAIN_SECONDS, TimeUnit.SECONDS)) {
                // Never block the shutdown for long.
                service.shutdownNow();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        // Write whatever is still queued before the plugin stops.
        drainSafely();
    }

    /**
     * Queues an event. Callable from any thread; nothing is written to disk or sent to the
     * network here. Events beyond {@link #MAX_QUEUED} queued ones are dropped.
     */
    public void event(String type, Map<String, ?> data) {
        // After stop(), or before the dashboard opened, events are silently discarded.
        if (executor == null) {
            return;
        }
        // The slot is reserved before the event is built, so concurrent callers never exceed
        // MAX_QUEUED together. A rejected call gives its slot back. drain() releases one slot per
        // polled event.
        if (queued.incrementAndGet() > MAX_QUEUED) {
            queued.decrementAndGet();
            return;
        }
        JsonObject event = new JsonObject();
        event.addProperty("id", UUID.randomUUID().toString());
        event.addProperty("type", type);
        event.addProperty("time", System.currentTimeMillis());
        event.add("data", data == null ? new JsonObject() : GSON.toJsonTree(data));
        queue.add(event);
    }

    /** Counts one occurrence of {@code metric} for {@code key} (see {@link #count}). */
    public void count(String metric, String key) {
        count(metric, key, 1L);
    }

    /**
     * Adds {@code amount} to the statistic {@code metric} for {@code key}. Each (metric, key)
     * pair is aggregated in memory, so many increments collapse into one count per pair.
     * Like {@link #event}, this only updates thread-safe memory and is cheap to call.
     */
    public void count(String metric, String key, long amount) {
        if (executor == null || metric == null) {
            return;
        }
        counters.computeIfAbsent(metric + SEPARATOR + (key == null ? "" : key),
                unused -> new AtomicLong()).addAndGet(amount);
    }

    /**
     * Requests the link that connects this install to an account (POST /link), registering
     * first when needed.
     *
     * @param done the link payload, or <code>null</code> when it could not be requested;
     *             called on the main thread
     */
    public void link(Consumer<JsonObject> done) {
        // The callback is always invoked exactly once: on the main thread after the request, or
        // directly when the worker is gone.
        if (!submit(() -> {
            JsonObject answer;
            try {
                register();
                answer = http.post("/link", new JsonObject(), serverId, secret);
            } catch (IOException | DashboardHttp.Failure ex) {
                lastError = ex.getMessage();
                answer = null;
            }
            // The answer is copied to an effectively final local so the lambda can capture it.
            JsonObject result = answer;
            scheduler.runSync(() -> done.accept(result));
        })) {
            done.accept(null);
        }
    }

    /**
     * Sends a message whose lines open {@code url} when clicked. Non-player senders cannot
     * click: they get the plain {@code lines} instead.
     */
    public static void sendClickable(CommandSender sender, String[] lines, String url) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(lines);
            return;
        }
        for (String line : lines) {
            // The click event is set on every component so the whole line, including its color
            // runs, opens the URL.
            BaseComponent[] parts = TextComponent.fromLegacyText(line);
            for (BaseComponent part : parts) {
                part.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
            }
            ((Player) sender).spigot().sendMessage(parts);
        }
    }

    /**
     * A text field of a JSON payload, or {@code fallback} when the payload is null or the
     * field is missing or JSON null.
     */
    public static String text(JsonObject answer, String key, String fallback) {
        return answer == null || !answer.has(key) || answer.get(key).isJsonNull()
                ? fallback : answer.get(key).getAsString();
    }

    /** Counts the entries waiting for upload; {@code shown} is called on the main thread. */
    public void pending(Consumer<Integer> shown) {
        // The count is taken on the worker so it does not race with drain() or uploads.
        if (!submit(() -> {
            int count = outbox.pending() + queue.size();
            scheduler.runSync(() -> shown.accept(count));
        })) {
            shown.accept(0);
        }
    }

    /**
     * This returns false when the dashboard is stopped or the executor rejects the work. Runtime
     * errors inside the work are logged instead of ending the task silently.
     */
    private boolean submit(Runnable work) {
        ScheduledExecutorService service = executor;
        if (service == null) {
            return false;
        }
        try {
            service.execute(() -> {
                try {
                    work.run();
                } catch (RuntimeException ex) {
                    plugin.getLogger().log(Level.WARNING, "The web dashboard task failed", ex);
                }
            });
            return true;
        } catch (RejectedExecutionException ex) {
            return false;
        }
    }

    private void prepare() {
        File file = new File(folder, IDENTITY);
        Properties properties = new Properties();
        try {
            if (file.isFile()) {
                try (InputStream input = Files.newInputStream(file.toPath())) {
                    properties.load(input);
                }
            }
            String id = properties.getProperty(SERVER_ID);
            String key = properties.getProperty(SECRET);
            // A fresh id and secret are made only when either is missing. An existing pair is kept
            // across restarts so the API recognises the install.
            if (id == null || key == null) {
                byte[] random = new byte[SECRET_BYTES];
                new SecureRandom().nextBytes(random);
                id = UUID.randomUUID().toString();
                key = DashboardHttp.hex(random);
                properties.setProperty(SERVER_ID, id);
                properties.setProperty(SECRET, key);
                properties.setProperty(REGISTERED, "false");
                saveIdentity(properties);
            }
            serverId = id;
            secret = key;
            // Anything other than the exact text "true" means not registered.
            registered = "true".equals(properties.getProperty(REGISTERED));
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not read the web dashboard identity in " + file, ex);
        }
    }

    private void saveIdentity(Properties properties) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("could not create " + folder);
        }
        try (OutputStream output = Files.newOutputStream(new File(folder, IDENTITY).toPath())) {
            properties.store(output, null);
        }
    }

    private void tick() {
        // Server info is built on the main thread because it reads Bukkit state and the add-on
        // source. The worker only reads the latest value.
        server = serverInfo();
        Supplier<JsonObject> source = snapshotSource;
        // ticks is only advanced when a snapshot source exists, so the first tick after
        // registering a source builds a snapshot. After that a snapshot is built every 30 ticks,
        // which is 30 minutes at TICK_PERIOD.
        if (source != null && ticks++ % SNAPSHOT_EVERY == 0) {
            try {
                JsonObject built = source.get();
                if (built != null) {
                    built.addProperty("time", System.currentTimeMillis());
                    snapshot = built;
                }
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not build the web dashboard snapshot", ex);
            }
        }
        // The upload is queued behind any work already waiting on the worker.
        submit(this::upload);
    }

    /** Errors are logged, not thrown. */
    private void drainSafely() {
        try {
            drain();
        } catch (IOException | RuntimeException ex) {
            // Drain errors are logged here; otherwise scheduleWithFixedDelay would cancel the
            // periodic drain for good.
            plugin.getLogger().log(Level.WARNING, "Could not save web dashboard events", ex);
        }
    }

    private void drain() throws IOException {
        List<JsonElement> events = new ArrayList<>();
        JsonElement next;
        while ((next = queue.poll()) != null) {
            events.add(next);
            queued.decrementAndGet();
        }
        JsonObject counted = takeCounters();
        if (counted != null) {
            JsonObject event = new JsonObject();
            event.addProperty("id", UUID.randomUUID().toString());
            event.addProperty("type", COUNTERS);
            event.addProperty("time", System.currentTimeMillis());
            event.add("data", counted);
            events.add(event);
        }
        outbox.write(events);
    }

    /** Removes the counters and returns them as a JSON object, or {@code null} when empty. */
    private JsonObject takeCounters() {
        if (counters.isEmpty()) {
            return null;
        }
        JsonObject data = new JsonObject();
        // The key set is copied so entries can be removed while iterating. Each entry is removed
        // before it is read. An increment arriving after the removal creates a fresh entry, which
        // goes out with the next drain.
        for (String name : new ArrayList<>(counters.keySet())) {
            AtomicLong value = counters.remove(name);
            // Zero-valued pairs are dropped. A count whose amounts sum to 0 is never sent.
            if (value == null || value.get() == 0L) {
                continue;
            }
            // The split is at the first separator, so the metric part must not contain "\0". The
            // key may contain it.
            int split = name.indexOf(SEPARATOR);
            String metric = name.substring(0, split);
            String key = name.substring(split + SEPARATOR.length());
            if (!data.has(metric)) {
                data.add(metric, new JsonObject());
            }
            data.getAsJsonObject(metric).addProperty(key, value.get());
        }
        return data.size() == 0 ? null : data;
    }

    private void upload() {
        long now = System.currentTimeMillis();
        // This is skipped while backing off, or when prepare() could not load or create the
        // identity.
        if (now < nextAttempt || serverId == null) {
            return;
        }
        try {
            // Queued events are flushed to the outbox first, so this tick can send them along with
            // older batches.
            drain();
            // Batches older than KEEP_EVENTS (30 days) are discarded before sending. The warning
            // is logged once per dashboard instance.
            int dropped = outbox.trim(now - KEEP_EVENTS);
            if (dropped > 0 && !overflowWarned) {
                overflowWarned = true;
                plugin.getLogger().warning("Dropped " + dropped + " old batches of web dashboard "
                        + "events that could not be sent.");
            }
            register();
            List<File> segments = outbox.segments();
            int batch = 0;
            // The loop always sends at least once. With an empty outbox it posts a request with no
            // events, so the server info and any pending snapshot still reach the API every tick.
            // With segments it sends at most MAX_BATCHES of them, oldest first as listed by the
            // outbox.
            do {
                File segment = batch < segments.size() ? segments.get(batch) : null;
                send(segment);
            } while (++batch < Math.min(MAX_BATCHES, segments.size()));
            failures = 0;
            lastSuccess = now;
            lastError = null;
        } catch (IOException | DashboardHttp.Failure ex) {
            failed(now, ex);
        }
    }

    /** Registers this install once and remembers it in the identity file. */
    private void register() throws IOException, DashboardHttp.Failure {
        if (registered) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("server_id", serverId);
        body.addProperty("secret", secret);
        body.addProperty("plugin", product);
        body.addProperty("edition", edition);
        if (license != null) {
            body.addProperty("license", license);
        }
        // The registration request is sent without the secret argument, and the secret travels in
        // the body instead.
        JsonObject answer = http.post("/register", body, serverId, null);
        // A missing "linked" field counts as not linked.
        linked = answer.has("linked") && answer.get("linked").getAsBoolean();
        // The flag is set even if saving the file fails. The registration then holds for this run
        // only, and the next start registers again.
        registered = true;
        Properties properties = new Properties();
        properties.setProperty(SERVER_ID, serverId);
        properties.setProperty(SECRET, secret);
        properties.setProperty(REGISTERED, "true");
        try {
            saveIdentity(properties);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not save the web dashboard registration", ex);
        }
    }

    private void send(File segment) throws IOException, DashboardHttp.Failure {
        JsonArray events = segment == null ? new JsonArray() : outbox.read(segment);
        JsonObject state = snapshot;
        JsonObject body = new JsonObject();
        // A null server value occurs only before the first tick and is sent as an empty object.
        JsonObject info = server;
        body.add("server", info == null ? new JsonObject() : info);
        body.add("events", events);
        if (state != null) {
            body.add("snapshot", state);
        }
        JsonObject answer = http.post("/events", body, serverId, secret);
        linked = answer.has("linked") && answer.get("linked").getAsBoolean();
        // The batch is deleted only after the API answered without error, so a failed post leaves
        // it for the next attempt. If the file cannot be removed, the tick is treated as failed
        // and backs off.
        if (segment != null && !segment.delete() && segment.exists()) {
            // A batch that stays in the outbox would be sent twice (events carry unique ids).
            throw new IOException("could not remove the sent batch " + segment);
        }
        // Drop only the snapshot that was sent: a newer one replaced it while we were sending.
        if (state != null && snapshot == state) {
            snapshot = null;
        }
    }

    private void failed(long now, Exception ex) {
        failures++;
        lastError = ex.getMessage();
        // The delay doubles from RETRY_BASE, starting at the first failure. For example, 1 failure
        // waits 120 000 ms (2 min), 2 failures wait 4 min and 5 failures wait 32 min. From 6
        // failures the shift stays at 6, giving 64 min, which is capped to RETRY_MAX (60 min). A
        // success resets failures to 0.
        nextAttempt = now + Math.min(RETRY_MAX, RETRY_BASE << Math.min(failures, RETRY_SHIFT_CAP));
        // A 404 only clears the registered flag for the next register() call. The identity file
        // keeps registered=true until a new registration succeeds and rewrites it. No warning is
        // logged for this case.
        if (ex instanceof DashboardHttp.Failure && ((DashboardHttp.Failure) ex).getStatus() == 404) {
            // The server record no longer exists; it is registered again on the next attempt.
            registered = false;
            return;
        }
        // Only the first failure of a streak is logged, so a long outage does not flood the
        // console.
        if (failures == 1) {
            plugin.getLogger().warning("Could not send data to the web dashboard: "
                    + ex.getMessage() + ". It is kept and sent later.");
        }
    }

    private JsonObject serverInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("plugin", product);
        info.addProperty("instance_id", ServerIdentity.getServerUUID().toString());
        if (license != null) {
            info.addProperty("license", license);
        }
        info.addProperty("edition", edition);
        info.addProperty("plugin_version", plugin.getDescription().getVersion());
        info.addProperty("software", Bukkit.getName());
        info.addProperty("server_version", Bukkit.getVersion());
        info.addProperty("minecraft_version", Bukkit.getBukkitVersion());
        info.addProperty("online_players", Bukkit.getOnlinePlayers().size());
        info.addProperty("max_players", Bukkit.getMaxPlayers());
        info.addProperty("time", System.currentTimeMillis());
        // The installed add-ons. Always present; without a source the list is empty.
        JsonArray addons = new JsonArray();
        Supplier<Collection<String>> source = addonsSource;
        if (source != null) {
            try {
                // A failing add-on source leaves the list partly filled or empty. This is logged
                // at FINE level, since it runs every tick.
                for (String addon : source.get()) {
                    addons.add(addon);
                }
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.FINE, "Could not list add-ons for the web dashboard", ex);
            }
        }
        info.add("addons", addons);
        return info;
    }
}
