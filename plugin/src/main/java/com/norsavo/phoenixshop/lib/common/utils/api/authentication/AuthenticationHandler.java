/*
 * Keeps a plugin licensed against a remote licence API and reports usage metrics while it is
 * licensed. login() sends the licence and any cached token, then stores the returned token,
 * grace-period data and add-on list in AuthCache. It schedules renewAuthToken five minutes before
 * the token expires, and each renewal reschedules itself the same way. If a call fails with
 * anything other than an API error response, a still-valid cached grace period is reported as
 * success instead. The authenticated flag, set in callSuccess and cleared in callError, gates
 * metrics: the first join after success, or players already online at success, starts a
 * player-count sampler and a periodic sender. logout cancels the tasks and sends a final snapshot
 * when authenticated, and it always unregisters the join listener.
 */
package com.norsavo.phoenixshop.lib.common.utils.api.authentication;

import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.api.NorsaVoAPI;
import com.norsavo.phoenixshop.lib.common.utils.api.NorsaVoAPI.ApiResponseException;
import com.norsavo.phoenixshop.lib.common.utils.api.NorsaVoAPI.AuthenticationResponse;
import com.norsavo.phoenixshop.lib.common.utils.api.NorsaVoAPI.RenewResponse;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitUtil;
import com.norsavo.phoenixshop.sdk.core.ServerIdentity;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Lombok generates a getter for every field, so the cache, the task handles and the authenticated
 * flag can be read from outside.
 */
@Getter
public class AuthenticationHandler {

    /**
     * Metrics go out every 30 minutes and player counts are sampled every 5, so one send carries
     * about six new samples.
     */
    private static final long METRICS_SEND_INTERVAL_MINUTES = 30L;
    private static final long PLAYER_SAMPLE_INTERVAL_MINUTES = 5L;
    /**
     * 72 samples at 5-minute spacing span at most six hours; older samples are dropped while sends
     * fail to clear the deque.
     */
    private static final int MAX_PLAYER_SAMPLES = 72;
    /**
     * These API error codes stop login() from retrying; any other code retries in five minutes.
     */
    private static final int LICENSE_NOT_FOUND_ERROR_CODE = 2;
    private static final int LICENSE_DISABLED_ERROR_CODE = 4;
    private static final int LICENSE_REJECTED_ERROR_CODE = 5;
    private static final Pattern IPV4_PATTERN = Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");
    /**
     * Total length 1-253, labels of 1-63 letters, digits or inner hyphens, at least one dot and an
     * alphabetic ending of 2-63 letters: play.example.net matches, while "lobby" and "mc-01" do
     * not.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(
            "^(?=.{1,253}$)(?!-)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$",
            Pattern.CASE_INSENSITIVE
    );

    private final ServerPlugin plugin;
    private final String productId, planId, license;
    private final Consumer<Exception> onError;
    private final Consumer<NorsaVoAPI.AuthenticationResponse> onSuccess;
    private final AuthCache authCache;
    /**
     * currentTask holds the next login or renewal attempt; each reschedule overwrites it, so
     * logout cancels only the latest one.
     */
    private ScheduledFuture<?> currentTask, metricsTask, playerSamplesTask;
    private boolean authenticated;
    private final BuildInfo buildInfo = new BuildInfo("1796282370000276", "stable", "1.1.0", "14");
    private final String serverId = resolveServerId();
    /**
     * Concurrent set because the join listener and callSuccess add to it while buildMetrics copies
     * it on scheduler threads.
     */
    private final Set<String> serverDomains = ConcurrentHashMap.newKeySet();
    /**
     * Oldest samples sit at the head and the newest at the tail; the deque is cleared after each
     * successful metrics send.
     */
    private final Deque<ServerMetrics.OnlinePlayersSample> onlinePlayersTimeline = new ConcurrentLinkedDeque<>();
    /**
     * Set once in onFirstJoinMetrics and never cleared in this class, so the two metric tasks are
     * started at most once per handler.
     */
    private volatile boolean firstJoinMetricSent = false;
    private volatile Integer lastSentOnlinePlayers = null;
    /**
     * Records the host name each joining player connected with, then tries to start the metric
     * tasks.
     */
    private final Listener loginListener = new Listener() {
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onPlayerJoin(PlayerJoinEvent event) {
            String domain = null;
            try {
                // Looked up reflectively, so a player class without getVirtualHost throws here and
                // is caught; any failure leaves domain null for the fallback below.
                Method virtualHostGetter = event.getPlayer().getClass().getMethod("getVirtualHost");
                Object virtualHost = virtualHostGetter.invoke(event.getPlayer());
                if (virtualHost instanceof InetSocketAddress) {
                    domain = ((InetSocketAddress) virtualHost).getHostString();
                }
            } catch (Exception ignored) {
            }
            // The fallback is the player's own remote address; an IPv4 literal from it is later
            // rejected by isValidDomain.
            if (domain == null && event.getPlayer().getAddress() != null) {
                domain = event.getPlayer().getAddress().getHostString();
            }
            captureServerDomain(domain);
            // Runs on every join; the checks in onFirstJoinMetrics make repeat calls do nothing.
            onFirstJoinMetrics();
        }
    };

    /**
     * Runs during field initialisation; if the server identity cannot be read, a fresh random UUID
     * is used each time a handler is built.
     */
    private String resolveServerId() {
        try {
            return ServerIdentity.getServerUUID().toString();
        } catch (Exception ignored) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * The deprecated forms default the plan to "standard".
     */
    @Deprecated
    public AuthenticationHandler(ServerPlugin plugin, String productId, String license,
                                 Consumer<Exception> onError) {
        this(plugin, productId, "standard", license, onError);
    }

    @Deprecated
    public AuthenticationHandler(ServerPlugin plugin, String productId, String license,
                                 Consumer<Exception> onError, Consumer<NorsaVoAPI.AuthenticationResponse> onSuccess) {
        this(plugin, productId, "standard", license, onError, onSuccess);
    }

    public AuthenticationHandler(ServerPlugin plugin, String productId, String planId, String license,
                                 Consumer<Exception> onError) {
        // Supplies a no-op success callback.
        this(plugin, productId, planId, license, onError, auth -> {
        });
    }

    /**
     * Creates a new AuthenticationHandler class.
     *
     * @param plugin    the plugin in which this class instance will be used.
     * @param productId the product ID.
     * @param planId    the plan ID.
     * @param license   the license used to verify the identity.
     * @param onError   the exception consumer when failing to authenticate.
     * @param onSuccess the consumer called when the authentication is finished,
     *                  can be executed with an exception when failing to authenticate.
     */
    public AuthenticationHandler(ServerPlugin plugin, String productId, String planId, String license,
                                 Consumer<Exception> onError, Consumer<NorsaVoAPI.AuthenticationResponse> onSuccess) {
        this.plugin = plugin;
        this.productId = productId;
        this.planId = planId;
        this.license = license;
        this.onError = onError;
        this.onSuccess = onSuccess;
        // Building AuthCache moves any old cache file into place before any login reads it.
        this.authCache = new AuthCache(this.plugin);

        // The listener collects domains from the start, but metrics wait for a successful login
        // because onFirstJoinMetrics checks the authenticated flag.
        this.plugin.getEventBus().registerListener(this.loginListener);

    }

    /**
     * Logins through the API into NorsaVo authentication system.
     *
     * @return an AuthenticationResponse if the auth success.
     * However, if it fails it will return null and the consumer past to the constructor will be called.
     */
    public AuthenticationResponse login() {
        try {

            // A previously saved token, if any, is sent with the licence; with no cache, null is
            // sent.
            AuthCache.CacheData data = this.authCache.read();
            AuthenticationResponse response = NorsaVoAPI.loginWithLicenseAndToken(
                    this.productId,
                    this.planId,
                    this.license,
                    data == null ? null : data.getSignature(),
                    this.buildInfo
            );
            // The token, grace-period data and add-ons are written to disk first, so that
            // renewals, ownsAddon and the offline fallback can read them.
            this.authCache.save(response.getAuthToken(), response.getGracePeriodSignature(), response.getGracePeriodExpiry(),
                    response.getAddons(), response.getAddonsSignature());
            // Renew the authentication before it expires,
            // 5 minutes should provide enough time to execute the renewal process.
            long renewTime = response.getAuthTokenExpiry() - System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5);
            // Example: an expiry 3,600,000 ms ahead gives a renewal after 3,300,000 ms (55
            // minutes); an expiry under five minutes away, or a local clock running ahead, makes
            // the value non-positive.
            if (renewTime <= 0) {
                // onError is called directly, not through callError, so the flag and tasks stay as
                // they were and no retry is scheduled.
                this.onError.accept(new Exception("Authentication expiration time already expired. Is your clock with right time?"));
                return null;
            }

            // Schedule token renewal task
            this.currentTask = Utilities.getSchedulerService().schedule(() -> {
                renewAuthToken(1);
            }, renewTime, TimeUnit.MILLISECONDS);
            callSuccess(response);
            return response;
        } catch (ApiResponseException ex) {
            callError(ex);
            // Codes 2, 4 and 5 mean the licence itself was refused, so there is no retry; any
            // other API error retries login in five minutes.
            if (ex.getErrorCode() != LICENSE_NOT_FOUND_ERROR_CODE && ex.getErrorCode() != LICENSE_DISABLED_ERROR_CODE && ex.getErrorCode() != LICENSE_REJECTED_ERROR_CODE) {
                this.currentTask = Utilities.getSchedulerService().schedule(() -> {
                    login();
                }, 5, TimeUnit.MINUTES);
            }
        } catch (Exception ex) {
            // When the grace period is still valid, a response is rebuilt from the cache with a
            // null first field, -1 as the token expiry and the original exception attached, and it
            // is reported as success.
            try {
                tryGracePeriodVerification(ex);
                AuthCache.CacheData data = this.authCache.read();
                AuthenticationResponse response = new AuthenticationResponse(
                        null,
                        data.getSignature(),
                        -1,
                        data.getGracePeriodSignature(),
                        data.getGracePeriodExpiry(),
                        data.getAddons(),
                        data.getAddonsSignature(),
                        ex
                );

                callSuccess(response);
                return response;
            } catch (Exception ex2) {
                callError(ex2);
                // With no cache or an expired grace period, the error is reported and login is
                // retried in five minutes.
                this.currentTask = Utilities.getSchedulerService().schedule(() -> {
                    login();
                }, 5, TimeUnit.MINUTES);
            }
        }

        return null;
    }

    /**
     * Throws rather than returning false when the cached data is missing, past its expiry or
     * wrongly signed, so "not owned" can be told apart from "cannot be checked".
     */
    public boolean ownsAddon(String addonId) throws Exception {
        AuthCache.CacheData data = this.authCache.read();
        if (data == null || data.getAddons() == null || data.getAddonsSignature() == null) {
            throw new IllegalStateException("the license server did not send the add-ons of this license");
        }
        // The same expiry is part of the signed payload checked next.
        if (System.currentTimeMillis() > data.getGracePeriodExpiry()) {
            throw new IllegalStateException("the saved license data has expired");
        }
        if (!AddonEntitlements.isSigned(this.license, data.getGracePeriodExpiry(), data.getAddons(), data.getAddonsSignature())) {
            throw new IllegalStateException("the add-on list of this license has an invalid signature");
        }
        // The id is trimmed and lower-cased, then matched exactly: " Premium " matches only a
        // stored "premium".
        return data.getAddons().contains(addonId.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * With nothing cached, the original exception is rethrown; a rejected grace period throws with
     * a note added to its message. Returning normally means the cached data may be used offline.
     */
    private void tryGracePeriodVerification(Exception ex) throws Exception {
        AuthCache.CacheData cacheData = this.authCache.read();
        if (cacheData == null) {
            throw ex;
        }

        GracePeriodVerification verification = new GracePeriodVerification(Base64.getDecoder().decode(cacheData.getGracePeriodSignature()),
                cacheData.getGracePeriodExpiry());
        if (!verification.validate()) {
            throw new Exception(ex.getMessage() + ". Grace period has passed.");
        }
    }

    /**
     * Logs out through the API from NorsaVo authentication system,
     * cancelling the scheduled tasks and unregistering the join listener.
     */
    public void logout() {
        try {
            // Without authentication nothing is cancelled or sent, but the finally block still
            // unregisters the listener.
            if (!this.authenticated) return;

            // The cache is read before cancelling; its token serves both the last snapshot and the
            // logout call.
            AuthCache.CacheData data = this.authCache.read();
            if (this.currentTask != null) {
                this.currentTask.cancel(true);
                this.currentTask = null;
            }
            if (this.metricsTask != null) {
                this.metricsTask.cancel(true);
                this.metricsTask = null;
            }
            if (this.playerSamplesTask != null) {
                this.playerSamplesTask.cancel(true);
                this.playerSamplesTask = null;
            }

            if (data != null) {
                // Sent while authenticated is still true, because sendMetricsSnapshot returns
                // early otherwise.
                sendMetricsSnapshot("shutdown");
                NorsaVoAPI.logoutWithToken(data.getSignature());
            }
        } catch (Exception ignored) {
        } finally {
            this.plugin.getEventBus().unregisterListener(this.loginListener);
        }

    }

    /**
     * Renews the authentication token.
     */
    private void renewAuthToken(int tryNumber) {
        // tryNumber counts consecutive renewals that failed with no valid grace period to fall
        // back on.
        try {
            AuthCache.CacheData data = this.authCache.read();
            // With no cache there is no token to renew, so a full login runs instead.
            if (data == null) {
                login();
                return;
            }

            RenewResponse response = NorsaVoAPI.renewWithToken(data.getSignature());
            this.authCache.save(response.getAuthToken(), response.getGracePeriodSignature(), response.getGracePeriodExpiry(),
                    response.getAddons(), response.getAddonsSignature());
            // Renew the authentication before it expires,
            // 5 minutes should provide enough time to execute the renewal process.
            long renewTime = response.getAuthTokenExpiry() - System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5);
            // Same arithmetic as in login(): the renewal is set five minutes before the new token
            // expires.
            if (renewTime <= 0) {
                this.onError.accept(new Exception("Authentication expiration time already expired. Is your clock with right time"));
                return;
            }

            this.currentTask = Utilities.getSchedulerService().schedule(() -> {
                // A successful renewal restarts the count at 1.
                renewAuthToken(1);
            }, renewTime, TimeUnit.MILLISECONDS);
        } catch (ApiResponseException ex) {
            callError(ex);
        } catch (Exception ex) {
            try {
                tryGracePeriodVerification(ex);

                AuthCache.CacheData data = this.authCache.read();
                AuthenticationResponse response = new AuthenticationResponse(
                        null,
                        data.getSignature(),
                        -1,
                        data.getGracePeriodSignature(),
                        data.getGracePeriodExpiry(),
                        data.getAddons(),
                        data.getAddonsSignature(),
                        ex
                );

                // The cached-data response is built the same way as in login().
                callSuccess(response);
            } catch (Exception ex2) {
                this.plugin.getLogger().warn("An unexpected error occurred while renewing plugin connection: " + ex2.getMessage());
                // Example: a failure on try 1 schedules try 2 and then try 3; a third failure
                // calls callError and starts over with login() after five minutes.
                if (tryNumber == 3) {
                    callError(ex2);
                    this.currentTask = Utilities.getSchedulerService().schedule(() -> {
                        login();
                    }, 5, TimeUnit.MINUTES);
                } else {
                    this.currentTask = Utilities.getSchedulerService().schedule(() -> {
                        renewAuthToken(tryNumber+1);
                    }, 5, TimeUnit.MINUTES);
                }
            }
        }


    }

    /**
     * Callback when the authentication fails.
     *
     * @param exception the exception passed to the error consumer.
     */
    public void callError(Exception exception) {
        // Clearing the flag stops snapshots and the first-join start. currentTask is left alone,
        // so retries scheduled after this call still run.
        this.authenticated = false;
        if (this.metricsTask != null) {
            this.metricsTask.cancel(true);
            this.metricsTask = null;
        }
        if (this.playerSamplesTask != null) {
            this.playerSamplesTask.cancel(true);
            this.playerSamplesTask = null;
        }
        // The consumer goes through BukkitUtil.runSync instead of running on the calling thread,
        // which can be a scheduler thread.
        BukkitUtil.runSync(this.plugin, () -> onError.accept(exception));
    }

    /**
     * Callback when the authentication success.
     *
     * @param authenticationAnswer the auth answer from the API.
     */
    public void callSuccess(AuthenticationResponse authenticationAnswer) {
        // The flag is set first so onFirstJoinMetrics can proceed for players who were already
        // online and will not fire the join listener.
        this.authenticated = true;
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            Bukkit.getOnlinePlayers().forEach(player -> {
                if (player.getAddress() != null) {
                    captureServerDomain(player.getAddress().getHostString());
                }
            });
            onFirstJoinMetrics();
        }
        BukkitUtil.runSync(this.plugin, () -> onSuccess.accept(authenticationAnswer));
    }

    private void startMetricsTask() {
        // A live task is kept as is, so repeat calls do not stack schedules.
        if (this.metricsTask != null && !this.metricsTask.isCancelled()) {
            return;
        }

        this.metricsTask = Utilities.getSchedulerService().scheduleAtFixedRate(
                () -> sendMetricsSnapshot("periodic"),
                METRICS_SEND_INTERVAL_MINUTES,
                METRICS_SEND_INTERVAL_MINUTES,
                TimeUnit.MINUTES
        );
    }

    private void startPlayerSamplesTask() {
        if (this.playerSamplesTask != null && !this.playerSamplesTask.isCancelled()) {
            return;
        }

        // One sample is taken at once; the fixed-rate task then adds one every five minutes.
        recordOnlinePlayersSample();
        this.playerSamplesTask = Utilities.getSchedulerService().scheduleAtFixedRate(
                this::recordOnlinePlayersSample,
                PLAYER_SAMPLE_INTERVAL_MINUTES,
                PLAYER_SAMPLE_INTERVAL_MINUTES,
                TimeUnit.MINUTES
        );
    }

    private void onFirstJoinMetrics() {
        if (!this.authenticated || this.firstJoinMetricSent) {
            return;
        }
        this.firstJoinMetricSent = true;

        // The sampler starts first and records a count immediately, so the sender's first run, 30
        // minutes later, has data.
        startPlayerSamplesTask();
        startMetricsTask();
    }

    /**
     * Best effort: every failure, including one from the API call, is swallowed, and the timeline
     * is kept for the next attempt.
     */
    private void sendMetricsSnapshot(String trigger) {
        try {
            if (!this.authenticated) {
                return;
            }

            AuthCache.CacheData data = this.authCache.read();
            if (data == null || data.getSignature() == null || data.getSignature().trim().isEmpty()) {
                return;
            }

            ServerMetrics metrics = buildMetrics(trigger);
            // Samples are never 0, so this skips only an empty timeline on a server with no
            // players online.
            if (metrics.getOnlinePlayers() == 0 && metrics.getOnlinePlayersTimeline().isEmpty()) {
                return;
            }

            NorsaVoAPI.metrics(data.getSignature(), System.currentTimeMillis(), metrics);
            this.lastSentOnlinePlayers = metrics.getOnlinePlayers();
            // Cleared only after the send succeeds, so a failed send keeps up to 72 samples for
            // the next try.
            this.onlinePlayersTimeline.clear();
        } catch (Exception ignored) {
        }
    }

    private void recordOnlinePlayersSample() {
        int online = Bukkit.getOnlinePlayers().size();
        // Empty-server ticks are not recorded, so a gap between timestamps means no players were
        // online at that tick.
        if (online <= 0) {
            return;
        }

        this.onlinePlayersTimeline.addLast(new ServerMetrics.OnlinePlayersSample(System.currentTimeMillis(), online));
        // Trims from the oldest end to keep at most 72 entries.
        while (this.onlinePlayersTimeline.size() > MAX_PLAYER_SAMPLES) {
            this.onlinePlayersTimeline.pollFirst();
        }
    }

    private ServerMetrics buildMetrics(String trigger) {
        // Copies are taken so that concurrent additions cannot change the snapshot being sent.
        List<String> domains = new ArrayList<>(this.serverDomains);
        List<ServerMetrics.OnlinePlayersSample> timeline = new ArrayList<>(this.onlinePlayersTimeline);
        // The online count is the newest sample when there is one, otherwise the live player
        // count.
        int onlineNow = timeline.isEmpty()
                ? Bukkit.getOnlinePlayers().size()
                : timeline.get(timeline.size() - 1).getOnlinePlayers();

        // Set iteration order is arbitrary, so the primary domain is not necessarily the first one
        // seen; it is "unknown" when none were captured.
        String primaryDomain = domains.isEmpty() ? "unknown" : domains.get(0);

        return new ServerMetrics(
                this.serverId,
                Bukkit.getBukkitVersion(),
                Bukkit.getName(),
                primaryDomain,
                domains,
                onlineNow,
                timeline,
                trigger
        );
    }

    private void captureServerDomain(String domain) {
        if (domain == null || domain.trim().isEmpty()) {
            return;
        }

        // Example: " Play.Example.NET.:25565 " becomes "play.example.net": trimmed and
        // lower-cased, cut at the first colon, then one trailing dot dropped.
        String parsed = domain.trim().toLowerCase(Locale.ROOT);
        int colon = parsed.indexOf(':');
        // A colon at index 0 is left in place, and the string then fails validation.
        if (colon > 0) {
            parsed = parsed.substring(0, colon);
        }
        if (parsed.endsWith(".")) {
            parsed = parsed.substring(0, parsed.length() - 1);
        }
        if (isValidDomain(parsed)) {
            this.serverDomains.add(parsed);
        }
    }

    private boolean isValidDomain(String domain) {
        if (domain == null || domain.isEmpty()) {
            return false;
        }
        // Placeholder and loopback names are never stored; "unknown" is what buildMetrics uses
        // when the set is empty.
        if ("unknown".equals(domain) || "localhost".equals(domain)) {
            return false;
        }
        if (IPV4_PATTERN.matcher(domain).matches()) {
            return false;
        }
        return DOMAIN_PATTERN.matcher(domain).matches();
    }
}
