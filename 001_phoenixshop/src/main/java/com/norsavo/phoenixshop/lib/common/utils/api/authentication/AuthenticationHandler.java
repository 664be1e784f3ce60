/*
 * Authenticates a plugin license against the NorsaVoAPI service, keeps the auth token renewed,
 * falls back to a cached grace-period signature when the service can't be reached, and reports
 * usage metrics while authenticated. login() sends the cached signature, saves the response to
 * AuthCache and schedules renewAuthToken five minutes before expiry; failures go through callError
 * and retries, while valid cached grace data produces a stand-alone success through callSuccess.
 * The join listener hashes player UUIDs and records connection domains, and the first join while
 * authenticated starts a five-minute player sampler and a thirty-minute metrics heartbeat, each of
 * which drains the collected data after a confirmed send. logout() cancels the scheduled tasks and
 * makes a final snapshot and logout call with a bounded wait.
 */
package com.norsavo.phoenixshop.lib.common.utils.api.authentication;

import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.api.NorsaVoAPI;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitUtil;
import com.norsavo.phoenixshop.sdk.core.ServerIdentity;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.regex.Pattern;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

@Getter
public class AuthenticationHandler {
    /**
     * Read by logout() when it joins the shutdown thread; setShutdownTimeoutMillis keeps it at
     * least 1 ms.
     */
    private static volatile long shutdownTimeoutMillis = 3000L;
    private static final long METRICS_SEND_INTERVAL_MINUTES = 30L;
    private static final long PLAYER_SAMPLE_INTERVAL_MINUTES = 5L;
    /**
     * At one sample every 5 minutes, 72 samples cover 360 minutes; a confirmed send every 30
     * minutes normally empties the timeline long before this cap is reached.
     */
    private static final int MAX_PLAYER_SAMPLES = 72;
    /**
     * These three API error codes make scheduleLoginUnlessRefused skip the five-minute login
     * retry; any other code is retried.
     */
    private static final int LICENSE_NOT_FOUND_ERROR_CODE = 2;
    private static final int LICENSE_DISABLED_ERROR_CODE = 4;
    private static final int LICENSE_REJECTED_ERROR_CODE = 5;
    /**
     * buildMetrics truncates the merged seen and online hash list to this many entries per
     * snapshot.
     */
    private static final int MAX_REPORTED_PLAYERS = 1000;
    /**
     * Sixteen hex characters, taken from the first eight bytes of the SHA-256 digest in
     * hashPlayer.
     */
    private static final int PLAYER_HASH_LENGTH = 16;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Looked up once through reflection, so the class still loads where Player has no
     * getVirtualHost; when it is null, virtualHost returns null and no domains are captured.
     */
    private static final Method VIRTUAL_HOST = resolveVirtualHostMethod();
    private static final Pattern IPV4_PATTERN = Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");
    /**
     * The lookahead limits the whole name to 253 characters, each label is 1 to 63 alphanumerics
     * with inner hyphens only, and at least one dot must come before a 2 to 63 letter TLD;
     * "play.example.net" passes, while "localhost" (no dot) and "mc.host.123" (numeric TLD) fail.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(
            "^(?=.{1,253}$)(?!-)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$",
            Pattern.CASE_INSENSITIVE
    );

    private final ServerPlugin plugin;
    private final String productId;
    private final String planId;
    /**
     * Sent on login, and also used as the salt for player hashes and as input to the add-on
     * signature check.
     */
    private final String license;
    private final Consumer<Exception> onError;
    private final Consumer<NorsaVoAPI.AuthenticationResponse> onSuccess;
    private final AuthCache authCache;

    /**
     * Holds whichever login or renewal step is scheduled next; each reschedule overwrites it, and
     * logout() cancels it.
     */
    private ScheduledFuture<?> currentTask;
    private ScheduledFuture<?> metricsTask;
    private ScheduledFuture<?> playerSamplesTask;
    /**
     * Set by callSuccess and cleared by callError; it gates the metrics tasks and decides whether
     * logout() contacts the service.
     */
    private boolean authenticated;

    private final BuildInfo buildInfo = new BuildInfo("179619104600068", "stable", "1.5.0", "22");
    /**
     * Field initializers run before the constructor body, so the server id is fixed as soon as the
     * object exists.
     */
    private final String serverId = resolveServerId();
    /**
     * Filled by captureServerDomain on joins and emptied by sendMetricsSnapshot after a confirmed
     * send.
     */
    private final Set<String> serverDomains = ConcurrentHashMap.newKeySet();
    /**
     * Caches one hash per online player so hashPlayer runs once per session; the entry is removed
     * on quit.
     */
    private final Map<UUID, String> onlinePlayerHashes = new ConcurrentHashMap<>();
    /**
     * Distinct hashes seen since the last confirmed send, capped at 4000 entries in trackPlayer.
     */
    private final Set<String> seenPlayerHashes = ConcurrentHashMap.newKeySet();
    /**
     * Null until isBehindProxy first runs, then cached for the life of this handler.
     */
    private volatile Boolean behindProxy;
    private final Deque<ServerMetrics.OnlinePlayersSample> onlinePlayersTimeline = new ConcurrentLinkedDeque<>();
    /**
     * Lets onFirstJoinMetrics start the tasks only once; callError resets it so a later success
     * can start them again.
     */
    private volatile boolean firstJoinMetricSent = false;
    private volatile Integer lastSentOnlinePlayers = null;

    /**
     * Supplies the network-wide player count reported in the metrics samples. Without a source,
     * no network count is reported.
     */
    private volatile IntSupplier networkPlayersSource;
    /** Last sampled total (max of server/network) and its network part, used by
     *  {@link #buildMetrics} when the sample timeline is empty. */
    private volatile int lastSampledPlayers;
    /**
     * Null when no network source is set, or when its last read failed or was negative.
     */
    private volatile Integer lastSampledNetworkPlayers;

    /**
     * Registered in the constructor, so tracking starts before login succeeds; logout() always
     * unregisters it.
     */
    private final Listener loginListener = new Listener() {
        // MONITOR with ignoreCancelled only sees joins that went through after every other
        // listener had run.
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onPlayerJoin(PlayerJoinEvent event) {
            trackPlayer(event.getPlayer());
            onFirstJoinMetrics();
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onPlayerQuit(PlayerQuitEvent event) {
            // Only the online entry is dropped; the hash stays in seenPlayerHashes until a
            // confirmed metrics send removes it.
            onlinePlayerHashes.remove(event.getPlayer().getUniqueId());
        }
    };

    /**
     * LinkageError is caught as well as Exception, so a lookup that fails while linking also
     * yields null instead of stopping class initialization.
     */
    private static Method resolveVirtualHostMethod() {
        try {
            return Player.class.getMethod("getVirtualHost");
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Runs on each join and, after a successful login, for every player already online.
     */
    private void trackPlayer(Player player) {
        UUID uniqueId = player.getUniqueId();
        if (uniqueId == null) {
            return;
        }

        // A player who is still online reuses the stored hash instead of digesting the UUID again.
        String hash = onlinePlayerHashes.get(uniqueId);
        if (hash == null) {
            hash = hashPlayer(uniqueId);
            // hashPlayer returns null if SHA-256 can't be used, in which case the player is
            // neither stored nor counted.
            if (hash != null) {
                onlinePlayerHashes.put(uniqueId, hash);
            }
        }

        // Cap the set of distinct hashes to bound memory.
        if (hash != null && seenPlayerHashes.size() < 4000) {
            // Once the cap is reached, new hashes are dropped until a confirmed send frees room;
            // players who are online still reach the report through onlinePlayerHashes.
            seenPlayerHashes.add(hash);
        }

        // Skip players whose UUID has zero most significant bits for domain capture.
        if (uniqueId.getMostSignificantBits() != 0L) {
            // Runs only when virtualHost yields a host string; null and blank values are discarded
            // in captureServerDomain.
            captureServerDomain(virtualHost(player));
        }
    }

    /**
     * Raw hostname the client connected through, or {@code null} when this platform's player type
     * has no virtual host. The caller normalizes it via {@link #captureServerDomain}.
     */
    private static String virtualHost(Player player) {
        if (VIRTUAL_HOST == null) {
            return null;
        }
        try {
            Object result = VIRTUAL_HOST.invoke(player);
            // getHostString gives the hostname or literal the client used, without a reverse
            // lookup, and anything other than an InetSocketAddress yields null.
            return result instanceof InetSocketAddress ? ((InetSocketAddress) result).getHostString() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Hashes "license:uuid", so the same player gets a different hash under a different license.
     */
    private String hashPlayer(UUID uniqueId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((license + ":" + uniqueId).getBytes(StandardCharsets.UTF_8));
            char[] out = new char[PLAYER_HASH_LENGTH];
            // Each of the first eight digest bytes becomes two hex characters; for byte 0xA7
            // (-89), the shift gives -6, and masking with 0x0F turns that into 10, so the high
            // nibble is 'a' and the low nibble is '7'.
            for (int i = 0; i < PLAYER_HASH_LENGTH / 2; i++) {
                out[i * 2] = HEX[(hash[i] >> 4) & 0x0F];
                out[i * 2 + 1] = HEX[hash[i] & 0x0F];
            }
            return new String(out);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Detects whether this server sits behind a proxy (BungeeCord, Velocity or Paper's Velocity
     * support). When it does, no server domains are reported. The result is computed lazily and cached.
     */
    private boolean isBehindProxy() {
        // Reads the volatile field once; two first callers may both run detection, and each stores
        // the value it read.
        Boolean cached = behindProxy;
        if (cached == null) {
            // The path is relative to the process working directory, which the detection treats as
            // the server root.
            cached = detectBehindProxy(new File("."));
            behindProxy = cached;
        }
        return cached;
    }

    /** Reads the proxy flags from the spigot/paper config files under the given server root dir. */
    static boolean detectBehindProxy(File root) {
        // Short-circuits on the first true flag, so the result is true if any of the three config
        // files enables proxy forwarding.
        return yamlFlag(new File(root, "spigot.yml"), "settings.bungeecord")
                || yamlFlag(new File(new File(root, "config"), "paper-global.yml"), "proxies.velocity.enabled")
                || yamlFlag(new File(root, "paper.yml"), "settings.velocity-support.enabled");
    }

    private static boolean yamlFlag(File file, String path) {
        try {
            // A missing file, a missing key or any read error counts as false.
            return file.isFile() && YamlConfiguration.loadConfiguration(file).getBoolean(path, false);
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /** Per-server identity from {@link ServerIdentity}; random fallback if unavailable. */
    private String resolveServerId() {
        try {
            // If no stored identity can be obtained, a random UUID is used, so the id then changes
            // on every start.
            return ServerIdentity.getServerUUID().toString();
        } catch (Exception ignored) {
            return UUID.randomUUID().toString();
        }
    }

    /** Uses the "standard" plan. */
    @Deprecated
    public AuthenticationHandler(ServerPlugin plugin, String productId, String license,
                                 Consumer<Exception> onError) {
        // planId is the only value these deprecated forms fill in for the caller.
        this(plugin, productId, "standard", license, onError);
    }

    /** Uses the "standard" plan. */
    @Deprecated
    public AuthenticationHandler(ServerPlugin plugin, String productId, String license,
                                 Consumer<Exception> onError, Consumer<NorsaVoAPI.AuthenticationResponse> onSuccess) {
        this(plugin, productId, "standard", license, onError, onSuccess);
    }

    public AuthenticationHandler(ServerPlugin plugin, String productId, String planId, String license,
                                 Consumer<Exception> onError) {
        // Passes a no-op success callback, so only errors reach the caller.
        this(plugin, productId, planId, license, onError, (authenticationResponse) -> {});
    }

    public AuthenticationHandler(
            ServerPlugin plugin,
            String productId,
            String planId,
            String license,
            Consumer<Exception> onError,
            Consumer<NorsaVoAPI.AuthenticationResponse> onSuccess
    ) {
        this.plugin = plugin;
        this.productId = productId;
        this.planId = planId;
        this.license = license;
        this.onError = onError;
        this.onSuccess = onSuccess;

        // The cache is bound to the plugin, and login, renewal, grace checks and metrics all read
        // and write through it.
        this.authCache = new AuthCache(plugin);
        this.plugin.getEventBus().registerListener(this.loginListener);
    }

    /**
     * Provides the network-wide player count for the metrics samples.
     * A source that throws or reports a negative value is treated as "no network data".
     */
    public void setNetworkPlayersSource(IntSupplier source) {
        this.networkPlayersSource = source;
    }

    /**
     * Returns the service response, the cached grace-period response, or null when neither is
     * available; every failure path reports through callError or onError.
     */
    public NorsaVoAPI.AuthenticationResponse login() {
        try {
            AuthCache.CacheData cacheData = authCache.read();
            // On first run there is no cache, so no previous signature is sent.
            NorsaVoAPI.AuthenticationResponse authenticationResponse = NorsaVoAPI.loginWithLicenseAndToken(
                    productId, planId, license, cacheData == null ? null : cacheData.getSignature(), this.buildInfo
            );
            // The response is saved before renewal is scheduled, because renewAuthToken reads its
            // token back from the cache.
            authCache.save(
                    authenticationResponse.getAuthToken(),
                    authenticationResponse.getGracePeriodSignature(),
                    authenticationResponse.getGracePeriodExpiry(),
                    authenticationResponse.getAddons(),
                    authenticationResponse.getAddonsSignature()
            );

            // With the token expiring in 60 minutes, the delay is 55 minutes (3,300,000 ms); a
            // token that expires within five minutes gives a delay of zero or less.
            long delay = authenticationResponse.getAuthTokenExpiry() - System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5L);
            if (delay <= 0) {
                // onError is called directly here rather than through callError, so authenticated
                // and the metrics tasks keep their state, and no renewal is scheduled.
                onError.accept(new Exception("Authentication expiration time already expired. Is your clock with right time?"));
                return null;
            }

            this.currentTask = Utilities.getSchedulerService().schedule(
                    () -> { renewAuthToken(1); }, delay, TimeUnit.MILLISECONDS);
            callSuccess(authenticationResponse);
            return authenticationResponse;
        } catch (NorsaVoAPI.ApiResponseException exception) {
            callError(exception);
            scheduleLoginUnlessRefused(exception);
            return null;
        } catch (Exception exception) {
            try {
                // Throws the original exception when there is no cache, or a new exception when
                // the grace period has ended.
                tryGracePeriodVerification(exception);
                AuthCache.CacheData cacheData = authCache.read();
                // Built from cached values, with null and -1 in the slots that a live login would
                // fill and the triggering exception attached, so onSuccess can tell it came from
                // the cache.
                NorsaVoAPI.AuthenticationResponse fallback = new NorsaVoAPI.AuthenticationResponse(
                        null, cacheData.getSignature(), -1L,
                        cacheData.getGracePeriodSignature(), cacheData.getGracePeriodExpiry(),
                        cacheData.getAddons(), cacheData.getAddonsSignature(), exception
                );
                callSuccess(fallback);
                return fallback;
            } catch (Exception gracePeriodException) {
                callError(gracePeriodException);
                // Neither the service nor the grace period works, so a fresh login is tried every
                // five minutes until one succeeds.
                this.currentTask = Utilities.getSchedulerService().schedule(
                        () -> { login(); }, 5L, TimeUnit.MINUTES
                );
                return null;
            }
        }
    }

    /**
     * Whether this license owns the given add-on, checked against the signed cached add-on list.
     */
    public boolean ownsAddon(String addonId) throws Exception {
        AuthCache.CacheData cacheData = authCache.read();
        // Add-ons are only trusted when the list and its signature were both saved from a service
        // response.
        if (cacheData == null || cacheData.getAddons() == null || cacheData.getAddonsSignature() == null) {
            throw new IllegalStateException("the license server did not send the add-ons of this license");
        }
        // Past the grace expiry, the cached list is refused even when its signature is valid.
        if (System.currentTimeMillis() > cacheData.getGracePeriodExpiry()) {
            throw new IllegalStateException("the saved license data has expired");
        }
        // The signature covers the license, the expiry and the list together, so changing any one
        // of them fails the check.
        if (!AddonEntitlements.isSigned(
                license,
                cacheData.getGracePeriodExpiry(),
                cacheData.getAddons(),
                cacheData.getAddonsSignature()
        )) {
            throw new IllegalStateException("the add-on list of this license has an invalid signature");
        }
        // The lookup is trimmed and lower-cased, so " PRO " matches a cached "pro".
        return cacheData.getAddons().contains(addonId.trim().toLowerCase(Locale.ROOT));
    }

    private void tryGracePeriodVerification(Exception e) throws Exception {
        AuthCache.CacheData cacheData = authCache.read();
        // Without cached data there is nothing to fall back on, so the caller gets its own
        // exception back.
        if (cacheData == null) throw e;
        // The cached grace signature is stored as Base64 and decoded before it is validated
        // against the expiry.
        GracePeriodVerification gracePeriodVerification = new GracePeriodVerification(
                Base64.getDecoder().decode(cacheData.getGracePeriodSignature()),
                cacheData.getGracePeriodExpiry()
        );

        if (!gracePeriodVerification.validate())
            throw new Exception(e.getMessage() + ". Grace period has passed.");
    }

    // Caps how long logout() waits for the final best-effort metrics and logout calls.
    public static void setShutdownTimeoutMillis(long millis) {
        // Values of zero or less become 1 ms, because Thread.join(0) would wait with no limit.
        shutdownTimeoutMillis = Math.max(1L, millis);
    }

    public void logout() {
        // Never authenticated: the service is not contacted, and only the listener is removed.
        if (!authenticated) {
            plugin.getEventBus().unregisterListener(this.loginListener);
            return;
        }
        try {
            // The cache is read first because the shutdown calls need its signature as the token.
            AuthCache.CacheData cacheData = authCache.read();
            if (currentTask != null) {
                // cancel(true) also interrupts a task that is already running.
                currentTask.cancel(true);
                currentTask = null;
            }
            if (metricsTask != null) {
                metricsTask.cancel(true);
                metricsTask = null;
            }
            if (playerSamplesTask != null) {
                playerSamplesTask.cancel(true);
                playerSamplesTask = null;
            }

            // Make the best-effort final calls (one last metrics snapshot, then logout) on a daemon
            // thread and wait at most shutdownTimeoutMillis for them.
            if (cacheData != null) {
                String shutdownToken = cacheData.getSignature();
                // Built on the calling thread before the worker starts, because buildMetrics reads
                // server state through Bukkit.
                ServerMetrics shutdownMetrics = buildMetrics("shutdown");
                Thread shutdownThread = new Thread(() -> {
                    try {
                        if (shutdownMetrics != null) {
                            NorsaVoAPI.metrics(shutdownToken, System.currentTimeMillis(), shutdownMetrics);
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        NorsaVoAPI.logoutWithToken(shutdownToken);
                    } catch (Exception ignored) {
                    }
                }, "NorsaVo-Logout");
                // As a daemon, a hung request can't keep the JVM alive after shutdown.
                shutdownThread.setDaemon(true);
                shutdownThread.start();
                try {
                    // If the timeout passes, the thread is left running and logout returns anyway.
                    shutdownThread.join(Math.max(1L, shutdownTimeoutMillis));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so the caller still sees the interruption.
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception ignored) {
        } finally {
            // In finally, so the listener is removed even when reading the cache or building
            // metrics throws.
            plugin.getEventBus().unregisterListener(this.loginListener);
        }
    }

    /**
     * trial counts consecutive failed renewals, starting at 1; each successful renewal schedules
     * the next one at trial 1 again.
     */
    private void renewAuthToken(int trial) {
        try {
            AuthCache.CacheData cacheData = authCache.read();
            // With no cached token there is nothing to renew, so a full login is done instead.
            if (cacheData == null) {
                login();
                return;
            }

            NorsaVoAPI.RenewResponse renewResponse = NorsaVoAPI.renewWithToken(
                    cacheData.getSignature()
            );

            authCache.save(
                    renewResponse.getAuthToken(),
                    renewResponse.getGracePeriodSignature(),
                    renewResponse.getGracePeriodExpiry(),
                    renewResponse.getAddons(),
                    renewResponse.getAddonsSignature()
            );

            // Same five-minute safety margin as in login.
            long delay = renewResponse.getAuthTokenExpiry() - System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5L);
            if (delay <= 0) {
                onError.accept(new Exception(
                        "Authentication expiration time already expired. Is your clock with right time"
                ));
                return;
            }

            this.currentTask = Utilities.getSchedulerService().schedule(
                    () -> { renewAuthToken(1); }, delay, TimeUnit.MILLISECONDS);
        } catch (NorsaVoAPI.ApiResponseException exception) {
            callError(exception);
            // Service errors are handled as in login: reported, then retried by login unless the
            // license was refused.
            scheduleLoginUnlessRefused(exception);
        } catch (Exception e) {
            try {
                // Same grace fallback as in login, but the retry plan below depends on trial.
                tryGracePeriodVerification(e);
                AuthCache.CacheData currentCacheData = authCache.read();
                NorsaVoAPI.AuthenticationResponse authenticationResponse =
                        new NorsaVoAPI.AuthenticationResponse(
                                null,
                                currentCacheData.getSignature(),
                                -1L,
                                currentCacheData.getGracePeriodSignature(),
                                currentCacheData.getGracePeriodExpiry(),
                                currentCacheData.getAddons(),
                                currentCacheData.getAddonsSignature(),

                                e
                        );
                callSuccess(authenticationResponse);
            } catch (Exception gracePeriodException) {
                plugin.getLogger().warn(
                        "An unexpected error occurred while renewing plugin connection: " + gracePeriodException.getMessage()
                );
                // Retries follow five minutes apart: a failure at trial 1 renews again at +5
                // minutes, trial 2 at +10, and the failure at trial 3 reports the error and logs
                // in afresh at +15.
                if (trial == 3) {
                    callError(gracePeriodException);
                    this.currentTask = Utilities.getSchedulerService().schedule(
                            () -> { login(); }, 5L, TimeUnit.MINUTES);
                } else {
                    this.currentTask = Utilities.getSchedulerService().schedule(
                            () -> { renewAuthToken(trial + 1); }, 5L, TimeUnit.MINUTES);
                }
            }
        }
    }

    private void scheduleLoginUnlessRefused(NorsaVoAPI.ApiResponseException exception) {
        // Codes 2, 4 and 5 stop retries; every other error code brings another login attempt in
        // five minutes.
        if (exception.getErrorCode() == LICENSE_NOT_FOUND_ERROR_CODE
                || exception.getErrorCode() == LICENSE_DISABLED_ERROR_CODE
                || exception.getErrorCode() == LICENSE_REJECTED_ERROR_CODE) {
            return;
        }
        this.currentTask = Utilities.getSchedulerService().schedule(
                () -> { login(); }, 5L, TimeUnit.MINUTES);
    }

    public void callError(Exception exception) {
        // Resetting both flags lets the next callSuccess and join start the metrics tasks again;
        // currentTask is left alone so any scheduled retry still runs.
        authenticated = false;
        firstJoinMetricSent = false;
        if (metricsTask != null) {
            metricsTask.cancel(true);
            metricsTask = null;
        }
        if (playerSamplesTask != null) {
            playerSamplesTask.cancel(true);
            playerSamplesTask = null;
        }

        // Schedule on the platform (main) thread for Bukkit API calls
        BukkitUtil.runSync(this.plugin, () -> this.onError.accept(exception));
    }

    public void callSuccess(NorsaVoAPI.AuthenticationResponse authenticationResponse) {
        // Set before the sync task runs, so a join in between can already start the metrics tasks.
        authenticated = true;
        // Schedule on the platform (main) thread for Bukkit API calls
        BukkitUtil.runSync(this.plugin, () -> {
            // On late startup/reload, players may already be online but PlayerJoinEvent has passed.
            if (!Bukkit.getOnlinePlayers().isEmpty()) {
                // Players who joined before login finished are tracked here, and metrics start
                // without waiting for a new join.
                Bukkit.getOnlinePlayers().forEach(this::trackPlayer);
                onFirstJoinMetrics();
            }

            // onSuccess runs on the main thread after tracking, for live and cached-grace
            // successes alike.
            this.onSuccess.accept(authenticationResponse);
        });
    }

    /** Starts the recurring metrics heartbeat. */
    private void startMetricsTask() {
        // A running task is kept; callError nulls cancelled tasks, so a later start schedules a
        // new one.
        if (metricsTask != null && !metricsTask.isCancelled()) {
            return;
        }
        // The first heartbeat runs 30 minutes after start, not right away.
        metricsTask = Utilities.getSchedulerService().scheduleAtFixedRate(
            () -> sendMetricsSnapshot("periodic"),
            METRICS_SEND_INTERVAL_MINUTES, METRICS_SEND_INTERVAL_MINUTES, TimeUnit.MINUTES
        );
    }

    private void startPlayerSamplesTask() {
        if (playerSamplesTask != null && !playerSamplesTask.isCancelled()) {
            return;
        }
        // An immediate sample on the current thread means the first snapshot already has a data
        // point.
        recordOnlinePlayersSample();
        // The scheduler thread hands each sample to the main thread, where
        // recordOnlinePlayersSample reads the online players through Bukkit.
        playerSamplesTask = Utilities.getSchedulerService().scheduleAtFixedRate(
            () -> BukkitUtil.runSync(plugin, this::recordOnlinePlayersSample),
            PLAYER_SAMPLE_INTERVAL_MINUTES, PLAYER_SAMPLE_INTERVAL_MINUTES, TimeUnit.MINUTES
        );
    }

    /** Starts player sampling and the metrics heartbeat once, on the first join while authenticated. */
    private void onFirstJoinMetrics() {
        if (!authenticated || firstJoinMetricSent) {
            return;
        }
        // Set before the tasks start, so a second join during startup can't start them twice.
        firstJoinMetricSent = true;
        startPlayerSamplesTask();
        startMetricsTask();
    }

    /** Builds and sends a metrics snapshot. The captured domains/hashes/samples are only cleared on confirmed success. */
    private void sendMetricsSnapshot(String source) {
        try {
            if (!authenticated) {
                return;
            }
            AuthCache.CacheData cacheData = authCache.read();
            // Without a stored token there is nothing to sign the request with, so nothing is sent
            // and the collected data is kept.
            if (cacheData == null || cacheData.getSignature() == null || cacheData.getSignature().trim().isEmpty()) {
                return;
            }
            ServerMetrics metrics = buildMetrics(source);
            // An empty snapshot is skipped, leaving the collected hashes and domains for the next
            // tick.
            if (metrics.getOnlinePlayers() == 0 && metrics.getOnlinePlayersTimeline().isEmpty()) {
                return;
            }
            // Synchronous: only reset the deltas after the backend confirms, so a failed send retries them later.
            NorsaVoAPI.metrics(cacheData.getSignature(), System.currentTimeMillis(), metrics);
            // Reached only when the send returned without an exception.
            lastSentOnlinePlayers = metrics.getOnlinePlayers();
            // The whole timeline is cleared, including any sample added during the request.
            onlinePlayersTimeline.clear();
            // Subtract only what was sent, so hashes added while the request was in flight are kept.
            seenPlayerHashes.removeAll(metrics.getPlayerHashes());
            // Proxied servers send no domains, so drop them all; otherwise remove only the sent ones.
            if (metrics.isBehindProxy()) {
                serverDomains.clear();
            } else {
                // Removing only the sent domains keeps any domain captured while the request was
                // in flight.
                serverDomains.removeAll(metrics.getServerDomains());
            }
        } catch (Exception ignored) {
        }
    }

    /** Samples the current local/network player count; only positive counts are kept, capped at MAX_PLAYER_SAMPLES. */
    private void recordOnlinePlayersSample() {
        Integer networkPlayers = readNetworkPlayers();
        // With 12 local players and a network source reporting 40, the sample is 40 with network
        // 40; with no source, it is the local count with a null network part.
        int players = Math.max(Bukkit.getOnlinePlayers().size(), networkPlayers == null ? 0 : networkPlayers);
        // The last values are updated even for zero, so buildMetrics reports zero when the
        // timeline is empty.
        lastSampledPlayers = players;
        lastSampledNetworkPlayers = networkPlayers;
        if (players <= 0) {
            return;
        }
        onlinePlayersTimeline.addLast(new ServerMetrics.OnlinePlayersSample(System.currentTimeMillis(), players, networkPlayers));
        // The oldest samples are dropped first, keeping the newest 72.
        while (onlinePlayersTimeline.size() > MAX_PLAYER_SAMPLES) {
            onlinePlayersTimeline.pollFirst();
        }
    }

    private ServerMetrics buildMetrics(String metricsSource) {
        // When proxied, no domains are reported, and sendMetricsSnapshot clears the captured
        // domains after a confirmed send.
        boolean proxied = isBehindProxy();

        // real domains only when not proxied
        List<String> domains = proxied ? new ArrayList<>() : new ArrayList<>(serverDomains);

        // hashes of players who joined since the last report or are online right now,
        // bounded to MAX_REPORTED_PLAYERS.
        Set<String> playerHashSet = new LinkedHashSet<>(seenPlayerHashes);
        // Seen hashes come first in the LinkedHashSet, then online ones; duplicates collapse.
        playerHashSet.addAll(onlinePlayerHashes.values());
        List<String> playerHashes = new ArrayList<>(playerHashSet);
        if (playerHashes.size() > MAX_REPORTED_PLAYERS) {
            // With 1200 merged hashes, entries from index 1000 onward are cleared, so the hashes
            // that came first are kept.
            playerHashes.subList(MAX_REPORTED_PLAYERS, playerHashes.size()).clear();
        }

        List<ServerMetrics.OnlinePlayersSample> timeline = new ArrayList<>(onlinePlayersTimeline);
        // The newest sample supplies the reported counts; after a send clears the timeline, the
        // last sampled values are used instead.
        ServerMetrics.OnlinePlayersSample latestSample = timeline.isEmpty() ? null : timeline.get(timeline.size() - 1);
        int localPlayers = latestSample == null ? lastSampledPlayers : latestSample.getOnlinePlayers();
        Integer networkPlayers = latestSample == null ? lastSampledNetworkPlayers : latestSample.getNetworkPlayers();
        // Takes the first domain in the set's iteration order, which is hash-based rather than
        // capture order; "unknown" when there is none.
        String primaryDomain = domains.isEmpty() ? "unknown" : domains.get(0);

        // Server version and name come from Bukkit, so this must run where Bukkit calls are
        // allowed.
        return new ServerMetrics(serverId, Bukkit.getBukkitVersion(), Bukkit.getName(),
                primaryDomain, domains, localPlayers, networkPlayers, timeline, metricsSource, playerHashes, proxied);
    }

    /** Reads the configured network-player source; {@code null} when none is configured or it can't be read. */
    private Integer readNetworkPlayers() {
        // The volatile field is read once, so the null check and the call use the same supplier.
        IntSupplier source = this.networkPlayersSource;
        if (source == null) {
            return null;
        }
        try {
            int value = source.getAsInt();
            // A negative count becomes null, the same as having no source.
            return value < 0 ? null : value;
        } catch (Exception exception) {
            // A failing source is logged and treated as having no network data; the sample still
            // uses the local count.
            this.plugin.getLogger().warn("Could not read the network player count for metrics: " + exception.getMessage());
            return null;
        }
    }

    private void captureServerDomain(String rawDomain) {
        // Called from the platform thread (join event), so the set mutation stays single-writer.
        if (rawDomain == null || rawDomain.trim().isEmpty()) {
            return;
        }

        // "Play.Example.NET.:25565" becomes "play.example.net.:25565" here, then
        // "play.example.net." after the port cut, then "play.example.net" after the trailing dot
        // is removed.
        String parsed = rawDomain.trim().toLowerCase(Locale.ROOT);

        int colonIndex = parsed.indexOf(':');
        // Only a colon after the first character cuts the string, so a value with a leading colon
        // is kept whole and then fails validation.
        if (colonIndex > 0) parsed = parsed.substring(0, colonIndex);

        if (parsed.endsWith(".")) parsed = parsed.substring(0, parsed.length() - 1);

        // Only store syntactically valid domain names.
        if (isValidDomain(parsed)) {
            // The set ignores duplicates, so repeated joins through the same host keep a single
            // entry.
            serverDomains.add(parsed);
        }
    }

    /** Valid hostname (label/TLD shape); rejects IPv4 and anything without a real domain form. */
    private boolean isValidDomain(String host) {
        // "unknown" is also the placeholder buildMetrics uses as the primary domain, so it is
        // never stored as a real one.
        if (host == null || host.isEmpty() || "unknown".equals(host) || "localhost".equals(host)) {
            return false;
        }
        // Dotted numeric addresses would otherwise pass the domain pattern's structure checks up
        // to the TLD, so they are refused explicitly.
        if (IPV4_PATTERN.matcher(host).matches()) {
            return false;
        }
        return DOMAIN_PATTERN.matcher(host).matches();
    }
}
