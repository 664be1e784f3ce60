package com.norsavo.phoenixshop.lib.common.utils.api;

import com.norsavo.phoenixshop.sdk.core.ServerIdentity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.NonNull;

/**
 * Checks whether the server is linked and reports changes to the attached
 * listeners.
 * <p>
 * The last known status is persisted in the plugin data folder and reloaded on
 * start. After a linking code is requested, the manager polls more often; once
 * the server appears linked (or after a 15 minutes window elapses), only the
 * regular interval checks remain.
 * <p>
 * Querying is delegated to {@link ServerLinkClient} and runs on a single daemon
 * thread, so checks never block the caller.
 *
 * <pre>{@code
 * ServerLinkManager links = new ServerLinkManager("Shops", getDataFolder(), getLogger());
 * links.onChange(manager -> { }).start();
 * }</pre>
 */
public final class ServerLinkManager {

    /** The default check interval. */
    public static final long DEFAULT_CHECK_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(6);
    /** How often the status is checked while waiting for the linking. */
    public static final long POLL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(30);
    /** How long we keep polling after the linking code is generated. */
    public static final long POLL_WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(15);

    private static final String STATE_FILE = ".server-link";

    // ------------------------------------------------------------------
    // Immutable configuration.
    // ------------------------------------------------------------------
    /**
     * The product this manager reports on.
     */
    @Getter
    private final String product;
    private final File dataFolder;
    private final Logger logger;
    private final Supplier<String> serverIdSupplier;
    private final long checkIntervalMillis;

    private final Object lock = new Object();
    private final List<Consumer<ServerLinkManager>> listeners = new CopyOnWriteArrayList<>();

    // ------------------------------------------------------------------
    // State.
    // ------------------------------------------------------------------
    private volatile boolean linked;
    /** The moment the server was linked, as last reported; null if unknown. */
    @Getter
    private volatile String linkedAt;
    /** The last time the status was successfully fetched, or 0 when never. */
    @Getter
    private volatile long lastCheckedAt;
    private volatile String etag;
    private volatile boolean failureLogged;

    private ScheduledExecutorService executor;
    private ScheduledFuture<?> pollTask;
    private long pollDeadline;
    private boolean started;
    private boolean stopped;

    /**
     * Creates a manager using the default check interval and the server UUID
     * from {@link ServerIdentity} as the server id.
     * @param product the product to report on
     * @param dataFolder the plugin data folder, used to store the status between restarts
     * @param logger the logger used to report check failures
     */
    public ServerLinkManager(@NonNull String product, @NonNull File dataFolder, @NonNull Logger logger) {
        this(product, dataFolder, logger, ServerLinkManager::serverIdentity, DEFAULT_CHECK_INTERVAL_MILLIS);
    }

    /**
     * Creates a manager with an explicit server id source and check interval
     * @param product the product to report on
     * @param dataFolder the plugin data folder, used to store the status between restarts
     * @param logger the logger used to report check failures
     * @param serverIdSupplier provides the server id
     * @param checkIntervalMillis how often the status is checked, in milliseconds (at least one minute)
     */
    public ServerLinkManager(@NonNull String product, @NonNull File dataFolder, @NonNull Logger logger,
                             @NonNull Supplier<String> serverIdSupplier, long checkIntervalMillis) {
        this.product = product;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.serverIdSupplier = serverIdSupplier;
        // Intervals below one minute are raised to one minute, so a tiny or negative value cannot
        // flood the service.
        this.checkIntervalMillis = Math.max(TimeUnit.MINUTES.toMillis(1), checkIntervalMillis);
    }

    /**
     * Adds a listener that is fired whenever the linked status changes
     * @param listener the listener
     * @return this instance, for chaining
     */
    public ServerLinkManager onChange(Consumer<ServerLinkManager> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
        return this;
    }

    /**
     * @return whether the server is linked, according to the latest known status
     */
    public boolean isLinked() {
        return linked;
    }

    /**
     * @return this server's id, or null when it is not available
     */
    public String getServerId() {
        return serverId();
    }

    /**
     * Reports a linked status discovered elsewhere, storing it and notifying the
     * listeners when it changed.
     *
     * @param nowLinked whether the server is linked
     */
    public void reportLinked(boolean nowLinked) {
        String serverId = serverId();
        if (serverId == null) {
            return;
        }

        synchronized (lock) {
            // After stop(), reported statuses are neither stored nor passed to listeners.
            if (stopped) return;
        }
        // linkedAt is kept only while the status stays linked; the method has no source of its own
        // for the link time.
        apply(nowLinked, nowLinked ? linkedAt : null, serverId);
    }

    /**
     * @return whether a link code is currently being polled
     */
    public boolean isPolling() {
        synchronized (lock) {
            return pollTask != null && !pollTask.isDone();
        }
    }

    /**
     * Loads the persisted status and starts the periodic checks
     */
    public void start() {
        synchronized (lock) {
            // Start runs at most once, and never after stop().
            if (started || stopped) {
                return;
            }
            started = true;
        }
        // The persisted status is loaded before the first check, so listeners fire only when the
        // fresh status differs from it.
        loadState();
        try {
            // Immediate check, then once every interval.
            executor().scheduleWithFixedDelay(this::safeCheck, 0, checkIntervalMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException | IllegalStateException ex) {
            warnOnce("Could not schedule the server link check for " + product + ": " + ex.getMessage());
        }
    }

    /**
     * Stops the polling and the periodic checks. A stopped manager cannot be restarted.
     */
    public void stop() {
        ScheduledExecutorService toStop;
        synchronized (lock) {
            stopped = true;
            toStop = this.executor;
            // The executor is cleared under the lock, but shut down outside it, so running tasks
            // that take the lock cannot deadlock with stop().
            executor = null;
            pollTask = null;
        }
        if (toStop != null) {
            // shutdownNow interrupts the running check, and every later executor() call throws
            // because stopped is set.
            toStop.shutdownNow();
        }
    }

    /**
     * Requests a new linking code and starts polling for the linking.
     * The quick polls stop as soon as the server appears linked or after 15 minutes.
     * @param serverName optional server label sent with the request
     * @return a future that completes with the issued link code
     */
    public CompletableFuture<ServerLinkClient.LinkCode> requestCode(String serverName) {
        CompletableFuture<ServerLinkClient.LinkCode> result = new CompletableFuture<>();
        try {
            executor().execute(() -> {
                try {
                    String serverId = serverId();
                    // The exception reaches the caller through the future, and no polling window
                    // is opened.
                    if (serverId == null) {
                        throw new IllegalStateException("The server id is not available yet");
                    }
                    ServerLinkClient.LinkCode code = ServerLinkClient.requestCode(product, serverId, serverName);
                    // Open the polling window only once the code really was issued.
                    startPolling();
                    result.complete(code);
                } catch (Throwable throwable) {
                    result.completeExceptionally(throwable);
                }
            });
        } catch (RejectedExecutionException | IllegalStateException ex) {
            result.completeExceptionally(ex);
        }
        return result;
    }

    /**
     * Re-checks the status now, instead of waiting for the next scheduled check
     * @return a future that completes with the (possibly updated) linked status
     */
    public CompletableFuture<Boolean> refresh() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        try {
            executor().execute(() -> {
                safeCheck();
                future.complete(linked);
            });
        } catch (RejectedExecutionException | IllegalStateException ex) {
            // Stopping or already stopped: there is simply no new status to report.
            future.complete(linked);
        }
        return future;
    }

    // ------------------------------------------------------------------
    // Polling.
    // ------------------------------------------------------------------

    private void startPolling() {
        synchronized (lock) {
            if (stopped) return;
            // Always restart the window.
            pollDeadline = System.currentTimeMillis() + POLL_WINDOW_MILLIS;
            if (pollTask == null || pollTask.isDone()) {
                // The first poll comes one interval later, as the code was just issued and cannot
                // be linked yet.
                pollTask = executor().scheduleWithFixedDelay(
                        this::poll, POLL_INTERVAL_MILLIS, POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void poll() {
        boolean expired;
        synchronized (lock) {
            // The deadline is read under the lock because startPolling can move it at any time.
            expired = System.currentTimeMillis() > pollDeadline;
        }

        // A linked server needs no further quick check: the periodic check is enough now.
        if (!linked && !expired) {
            safeCheck();
        }
        // linked is read again after the check, so the poll stops on the same run that sees the
        // link.
        if (linked || expired) {
            stopPolling();
        }
    }

    private void stopPolling() {
        synchronized (lock) {
            if (pollTask != null) {
                // cancel(false) does not interrupt a check already running, which may be the poll
                // calling this.
                pollTask.cancel(false);
                pollTask = null;
            }
        }
    }

    // ------------------------------------------------------------------
    // Checking.
    // ------------------------------------------------------------------

    private void safeCheck() {
        try {
            check();
        } catch (Throwable throwable) {
            warnOnce("Server link check for " + product + " failed: " + describe(throwable));
        }
    }

    private void check() {
        String serverId = serverId();
        if (serverId == null) {
            warnOnce("Could not check the server link for " + product + ": the server id is not available");
            return;
        }

        try {
            ServerLinkClient.LinkStatus status = ServerLinkClient.fetchStatus(product, serverId, etag);
            // Any successful response resets the warning flag, so the next failure gets logged
            // again.
            failureLogged = false;
            lastCheckedAt = System.currentTimeMillis();

            // A not-modified reply keeps the current status and etag, and only the check time
            // changes.
            if (status.isNotModified()) {
                // Nothing changed since the last check.
                return;
            }
            // The etag is stored before apply, so the next fetch can be answered with
            // not-modified.
            etag = status.getEtag();
            apply(status.isLinked(), status.getLinkedAt(), serverId);
        } catch (Exception ex) {
            warnOnce("Could not check the server link for " + product + ": " + describe(ex));
        }
    }

    private void apply(boolean nowLinked, String nowLinkedAt, String serverId) {
        boolean changed;
        synchronized (lock) {
            // The status fields are updated together under the lock, but saving and notifying
            // happen outside it so that listeners cannot block other callers.
            changed = linked != nowLinked;
            linked = nowLinked;
            linkedAt = nowLinked ? nowLinkedAt : null;
        }
        // The state is saved even when nothing changed, so that checked-at stays current.
        saveState(serverId);

        if (nowLinked) {
            stopPolling();
        }
        if (changed) {
            fireChange();
        }
    }

    private void fireChange() {
        for (Consumer<ServerLinkManager> listener : listeners) {
            try {
                // Each listener is isolated, so one that throws cannot stop the rest from being
                // notified.
                listener.accept(this);
            } catch (Throwable throwable) {
                logger.log(Level.WARNING, "A server link listener for " + product + " failed", throwable);
            }
        }
    }

    // ------------------------------------------------------------------
    // Persistence.
    // ------------------------------------------------------------------

    private void loadState() {
        File file = new File(dataFolder, STATE_FILE);
        if (!file.isFile()) {
            return;
        }
        try {
            Map<String, String> values = new HashMap<>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int separator = line.indexOf('=');
                // Lines without a key before an equals sign are ignored, so blank or malformed
                // lines do no harm.
                if (separator > 0) {
                    values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                }
            }

            // A cached status is only valid for the same server identifier and product.
            String serverId = serverId();
            // The server id is compared ignoring case, but the product must match exactly;
            // otherwise the cached status is discarded.
            if (serverId == null || !serverId.equalsIgnoreCase(values.get("server-id"))
                    || !product.equals(values.get("product"))) {
                return;
            }

            // Missing or malformed values become false, null and 0, so a damaged file loads as
            // unlinked.
            linked = Boolean.parseBoolean(values.get("linked"));
            linkedAt = emptyToNull(values.get("linked-at"));
            lastCheckedAt = parseLong(values.get("checked-at"));
        } catch (IOException | RuntimeException ex) {
            warnOnce("Could not read the server link state of " + product + ": " + describe(ex));
        }
    }

    private void saveState(String serverId) {
        File file = new File(dataFolder, STATE_FILE);
        String content = "product=" + product + "\n"
                + "server-id=" + serverId + "\n"
                + "linked=" + linked + "\n"
                + "linked-at=" + (linkedAt == null ? "" : linkedAt) + "\n"
                + "checked-at=" + lastCheckedAt + "\n";
        try {
            // When the folder cannot be created, the save is skipped without a warning.
            if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) {
                return;
            }
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ex) {
            logger.warning("Could not store the server link state of " + product + ": " + describe(ex));
        }
    }

    // ------------------------------------------------------------------
    // Internals.
    // ------------------------------------------------------------------

    private String serverId() {
        try {
            String id = serverIdSupplier.get();
            // Empty or throwing suppliers become null, so callers only have to check for null.
            return id == null || id.isEmpty() ? null : id;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String serverIdentity() {
        return ServerIdentity.getServerUUID().toString();
    }

    private void warnOnce(String message) {
        // Only the first of a run of failures is logged, and the flag is cleared after the next
        // successful fetch.
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        logger.warning(message);
    }

    private ScheduledExecutorService executor() {
        synchronized (lock) {
            if (stopped) {
                throw new IllegalStateException("Server link manager for " + product + " is stopped");
            }
            if (executor == null) {
                // The daemon thread does not keep the JVM alive, and the executor is created
                // lazily so it never exists before it is needed.
                executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, product + "-server-link");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            return executor;
        }
    }

    private static String describe(Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

}
