package com.norsavo.phoenixshop.lib.common.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;

/**
 * Checks whether a newer version of a product is available on the releases API, it only needs a
 * data folder to track the running version between server runs.
 * <p>
 * A check runs at start up and then, by default, every six hours on a single daemon thread, the
 * recent versions are cached, by default for ten minutes, so opening an update dialogue does not
 * hit the network again, a failed request keeps the last known versions when there are any.
 * <p>
 * Development builds never notify anyone, detection looks for {@code snapshot} or {@code dev} as
 * a version segment and avoids common release words such as development, device or deviation.
 * <p>
 * The notifier keeps the last run version in its own data folder, when the running version is
 * newer than that one the product was updated and {@link #isJustUpdated()} returns {@code true},
 * through {@link #claimUpdatedNotice(UUID)} each viewer receives one informative notice. The
 * {@code onUpdateFound} callback fires as soon as a check finds a newer version, once per version,
 * running on the checker thread so the user callback must switch to any platform thread it needs.
 * <p>
 * All network work returns a {@link CompletableFuture}, on platforms without dialogue support a
 * chat menu can call {@link #versions()} and show the recent versions in a paginated message.
 */
public final class UpdateNotifier {

    /** Default number of recent versions requested from the API. */
    public static final int DEFAULT_LIMIT = 0;

    /** Time between background checks, six hours. */
    public static final long DEFAULT_CHECK_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(6);

    /** Age after which a dialogue refresh hits the network instead of using the cached versions. */
    public static final long DEFAULT_CACHE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private static final String STATE_FILE = ".last-run-version";

    private static final String ITEMS_URL = "https://www.plugin-store.example/items/";
    private static final String LITE_SUFFIX = "-lite";

    /**
     * A marker must be a whole segment bounded by start, end or one of . - _ +, so
     * "1.2.0-SNAPSHOT" and "2.0-dev.3" match while "development" does not.
     */
    private static final Pattern DEVELOPMENT_MARKER =
            Pattern.compile("(^|[.\\-_+])(snapshot|dev)([.\\-_+]|$)", Pattern.CASE_INSENSITIVE);

    /** Product slug as registered in the API. */
    @Getter
    private final String slug;

    /** Running version exactly as the build stamps it. */
    @Getter
    private final String currentVersionTag;

    /** Running version parsed, {@code null} when the tag cannot be parsed. */
    @Getter
    private final ProductVersion currentVersion;

    /** Whether the running build is a development build that never notifies anyone. */
    private final boolean developmentBuild;

    private final File dataFolder;
    private final Logger logger;
    private final int limit;
    private final long checkIntervalMillis;
    private final long cacheTtlMillis;

    /** Viewers that already claimed the updated notice. */
    private final Set<UUID> updatedNoticeSeen = ConcurrentHashMap.newKeySet();

    private final Object lock = new Object();

    /**
     * Volatile fields are replaced whole by the checker thread and read without the lock by
     * callers on other threads.
     */
    private volatile List<ReleasedVersion> versions = Collections.emptyList();
    private volatile String latest;
    private volatile long fetchedAt;
    private volatile boolean fetchedOnce;
    private volatile boolean failureLogged;

    /** Latest version already reported, the notice fires once per version. */
    private volatile String notifiedLatest;

    /** Version tag stored by the previous run when it differs from the running one, otherwise {@code null}. */
    @Getter
    private volatile String previousVersion;

    /** True when the running version is newer than the one stored on the previous run. */
    @Getter
    private volatile boolean justUpdated;

    private volatile Consumer<UpdateNotifier> onUpdateFound;

    private ScheduledExecutorService executor;
    /**
     * Guarded by lock, refresh shares it while unfinished and stop cancels it.
     */
    private CompletableFuture<List<ReleasedVersion>> pending;
    private boolean started;
    private boolean stopped;

    public UpdateNotifier(@NonNull String slug, @NonNull String currentVersion,
                          @NonNull File dataFolder, @NonNull Logger logger) {
        this(
                slug,
                currentVersion,
                dataFolder,
                logger,
                DEFAULT_LIMIT,
                DEFAULT_CHECK_INTERVAL_MILLIS,
                DEFAULT_CACHE_TTL_MILLIS
        );
    }

    public UpdateNotifier(@NonNull String slug, @NonNull String currentVersion,
                          @NonNull File dataFolder, @NonNull Logger logger, int limit,
                          long checkIntervalMillis, long cacheTtlMillis) {
        this.slug = slug;
        this.currentVersionTag = currentVersion;
        this.currentVersion = parse(currentVersion);
        this.developmentBuild = isDevelopmentBuild(currentVersion);
        this.dataFolder = dataFolder;
        this.logger = logger;
        // Negative limits become 0, the check interval is at least one minute and a negative TTL
        // becomes 0, which turns caching off.
        this.limit = Math.max(0, limit);
        this.checkIntervalMillis = Math.max(TimeUnit.MINUTES.toMillis(1), checkIntervalMillis);
        this.cacheTtlMillis = Math.max(0, cacheTtlMillis);
    }

    /** Callback fired when a check finds a version newer than the running one, must be fast. */
    public UpdateNotifier onUpdateFound(Consumer<UpdateNotifier> callback) {
        this.onUpdateFound = callback;
        return this;
    }

    /**
     * Unless the build is a development build, reads the run-state file and starts the check loop.
     * Idempotent, and a no-op after {@link #stop()}.
     */
    public void start() {
        synchronized (lock) {
            if (started || stopped) {
                return;
            }

            started = true;
        }

        // Development builds neither read nor write the run-state file nor schedule checks, so
        // justUpdated stays false.
        if (developmentBuild) {
            logger.fine("Update notices for " + slug + " are off on development build " + currentVersionTag);
            return;
        }

        trackRunVersion();

        try {
            // Fixed delay with no initial wait, so the first check runs at once and the next
            // starts six hours after the previous one ended.
            executor().scheduleWithFixedDelay(
                    this::periodicCheck, 0, checkIntervalMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException exception) {
            warnOnce("Could not schedule the update check for " + slug + ": " + exception.getMessage());
        }
    }

    /** Stops the check loop and drops any pending request, safe to call more than once. */
    public void stop() {
        ScheduledExecutorService service;
        synchronized (lock) {
            // Set even when start never ran, after which executor() throws and refresh returns a
            // failed future.
            stopped = true;
            service = executor;
            executor = null;

            if (pending != null && !pending.isDone()) {
                pending.cancel(true);
            }
        }

        if (service != null) {
            service.shutdownNow();
        }
    }

    /**
     * Completes with the recent versions, newest first, the cached ones when they are younger
     * than the cache TTL, otherwise the result of a fresh request. A failed request completes
     * with the last known versions, or exceptionally when there are none.
     */
    public CompletableFuture<List<ReleasedVersion>> versions() {
        // Without locking, two callers past the TTL may both reach refresh, which then shares one
        // pending request.
        if (fetchedOnce && System.currentTimeMillis() - fetchedAt < cacheTtlMillis) {
            return CompletableFuture.completedFuture(recentVersions());
        }

        return refresh();
    }

    /**
     * Requests the releases right now, outside the background cadence and the cache, a request
     * still in progress is shared.
     */
    public CompletableFuture<List<ReleasedVersion>> refresh() {
        synchronized (lock) {
            if (pending != null && !pending.isDone()) {
                return pending;
            }

            try {
                // Runs fetch on the single checker thread so a refresh and the periodic check
                // never fetch at the same time.
                pending = CompletableFuture.supplyAsync(this::fetch, executor());
            } catch (RejectedExecutionException | IllegalStateException exception) {
                CompletableFuture<List<ReleasedVersion>> failed = new CompletableFuture<>();
                failed.completeExceptionally(exception);
                return failed;
            }

            return pending;
        }
    }

    /** Version tag the API reports as latest, {@code null} before the first successful check. */
    public String getLatest() {
        return latest;
    }

    /**
     * Release matching the latest tag, otherwise the first cached release, {@code null} when no
     * versions are cached.
     */
    public ReleasedVersion getLatestRelease() {
        List<ReleasedVersion> snapshot = versions;
        String tag = latest;

        for (ReleasedVersion version : snapshot) {
            if (tag != null && tag.equals(version.getTag())) {
                return version;
            }
        }

        return snapshot.isEmpty() ? null : snapshot.get(0);
    }

    /**
     * True when the latest reported version is newer than the running one, the result is
     * independent of where {@code latest} appears in the cached history.
     */
    public boolean needUpdate() {
        if (developmentBuild) {
            return false;
        }

        // False while no check has succeeded or when either tag cannot be parsed.
        ProductVersion available = latest == null ? null : parse(latest);
        return available != null && currentVersion != null && available.compareTo(currentVersion) > 0;
    }

    public boolean hasChecked() {
        return fetchedOnce;
    }

    /** Immutable copy of the most recent versions, newest first. */
    public List<ReleasedVersion> recentVersions() {
        return Collections.unmodifiableList(new ArrayList<>(versions));
    }

    /** Product page that lists every published version. */
    public String updateUrl() {
        // For slug "shop-lite" this yields the "shop" page with "?edition=lite" appended.
        boolean lite = slug.endsWith(LITE_SUFFIX);
        String product = lite ? slug.substring(0, slug.length() - LITE_SUFFIX.length()) : slug;
        return ITEMS_URL + product + "/updates" + (lite ? "?edition=lite" : "");
    }

    /** True when the given release is the version currently running. */
    public boolean isRunning(ReleasedVersion version) {
        return version != null && version.isVersion(currentVersion);
    }

    /**
     * Grants {@code viewer} the informative update notice the first time it is asked for after
     * this update. Returns {@code false} when the update did not happen in this run or the viewer
     * already received it.
     */
    public boolean claimUpdatedNotice(UUID viewer) {
        // The set is only filled here, so each viewer gets the notice at most once per run.
        return justUpdated && viewer != null && updatedNoticeSeen.add(viewer);
    }

    /**
     * True when the version tag is a local development build that never notifies, detection
     * looks for an unreplaced {@code ${project.version}} or for {@code snapshot} or {@code dev}
     * as a whole version segment, for example {@code 1.2.0-SNAPSHOT} and {@code 2.0-dev.3} are
     * development builds while words such as development, device and deviation are not.
     */
    public static boolean isDevelopmentBuild(String version) {
        if (version == null) {
            return false;
        }

        String trimmed = version.trim();
        // An unreplaced build placeholder also counts as a development build.
        return trimmed.equalsIgnoreCase("${project.version}")
                || DEVELOPMENT_MARKER.matcher(trimmed).find();
    }

    /** Whether the running build is a development build that never notifies anyone. */
    public boolean isDevelopmentBuild() {
        return developmentBuild;
    }

    private void periodicCheck() {
        try {
            refresh();
        } catch (Throwable throwable) {
            warnOnce("Update check for " + slug + " failed: " + throwable.getMessage());
        }
    }

    /** Blocking request, runs on the checker thread for the startup, the loop and refresh calls. */
    private List<ReleasedVersion> fetch() {
        try {
            NorsaVoAPI.ProductReleases response = NorsaVoAPI.fetchProductReleases(slug, limit);
            List<ReleasedVersion> releases = response.getVersions() == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(response.getVersions()));

            String reportedLatest = response.getLatest();
            // Only an empty history leaves latest null after a successful check.
            if ((reportedLatest == null || reportedLatest.isEmpty()) && !releases.isEmpty()) {
                // Fall back to the first release when the latest field is missing or empty.
                reportedLatest = releases.get(0).getTag();
            }

            // Versions are written before latest, so a reader between the two writes may pair a
            // new list with the old tag.
            versions = releases;
            latest = reportedLatest;
            fetchedAt = System.currentTimeMillis();
            // fetchedAt is set before fetchedOnce, so a reader seeing fetchedOnce also sees a
            // fresh timestamp.
            fetchedOnce = true;
            failureLogged = false;

            notifyIfNeeded();
            return releases;
        } catch (Exception exception) {
            warnOnce("Could not check for " + slug + " updates: " + (exception.getMessage() == null
                    ? exception.getClass().getSimpleName()
                    : exception.getMessage()));

            // A failed request falls back onto the last known versions when there are any.
            if (!versions.isEmpty()) {
                return recentVersions();
            }

            // Without known versions the failure reaches the caller.
            throw new CompletionException(exception);
        }
    }

    private void notifyIfNeeded() {
        Consumer<UpdateNotifier> callback = onUpdateFound;
        String tag = latest;

        // The notice fires once per latest tag, a later newer tag fires it again.
        if (callback == null || tag == null || !needUpdate() || tag.equals(notifiedLatest)) {
            return;
        }

        notifiedLatest = tag;

        try {
            // Runs on the checker thread, a throwing callback is logged at full detail and does
            // not fail the fetch.
            callback.accept(this);
        } catch (Throwable throwable) {
            logger.log(Level.WARNING, "The update notice for " + slug + " failed", throwable);
        }
    }

    private void trackRunVersion() {
        File stateFile = new File(dataFolder, STATE_FILE);

        try {
            if (stateFile.isFile()) {
                String stored = new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8).trim();

                // A missing, empty or equal stored tag leaves previousVersion null and justUpdated
                // false.
                if (!stored.isEmpty() && !stored.equals(currentVersionTag)) {
                    previousVersion = stored;
                    // A downgrade sets previousVersion but leaves justUpdated false.
                    justUpdated = isNewer(currentVersionTag, stored);
                }
            }

            // The running tag is written on every start so the next run compares against it.
            if (dataFolder.isDirectory() || dataFolder.mkdirs()) {
                Files.write(stateFile.toPath(), currentVersionTag.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException exception) {
            warnOnce("Could not store the running version of " + slug + ": " + exception.getMessage());
        }
    }

    private static boolean isNewer(String current, String previous) {
        ProductVersion now = parse(current);
        ProductVersion before = parse(previous);

        // Unparseable tags still count as an update, for example a stored tag that is no longer
        // parseable.
        if (now == null || before == null) {
            // Unparseable tags still count as an update.
            return true;
        }

        return now.compareTo(before) > 0;
    }

    private void warnOnce(String message) {
        if (failureLogged) {
            return;
        }

        failureLogged = true;
        logger.warning(message);
    }

    /**
     * Created lazily so refresh works before start, and refused after stop so no thread outlives
     * it.
     */
    private ScheduledExecutorService executor() {
        synchronized (lock) {
            if (stopped) {
                throw new IllegalStateException("Update notifier for " + slug + " is stopped");
            }

            if (executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, slug + "-update-check");
                    thread.setDaemon(true);
                    return thread;
                });
            }

            return executor;
        }
    }

    private static ProductVersion parse(String version) {
        if (version == null) {
            return null;
        }

        try {
            // Tags the version class rejects with IllegalArgumentException parse to null.
            return new ProductVersion(version);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
