package com.norsavo.phoenixshop.sdk.core.license;

import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.core.Core;

import java.util.Base64;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Getter;

@Getter
public class AuthenticationHandler {

    private final Plugin plugin;
    private final String productId;
    private final String planId;
    private final String license;
    private final Consumer<Exception> onError;
    private final Consumer<AuthenticationResponse> onSuccess;
    private final AuthCache authCache;
    private final BuildInfo buildInfo = new BuildInfo("179619104600068", "stable", "1.5.0", "22");
    private ScheduledFuture<?> currentTask;
    private boolean authenticated;

    /**
     * @deprecated Use the {@link #AuthenticationHandler(Plugin, String, String, String, Consumer)} constructor instead
     * to specify the plan ID. Calls to this constructor are equivalent to using the "standard" plan ID.
     */
    @Deprecated
    public AuthenticationHandler(Plugin plugin, String productId, String license, Consumer<Exception> onError) {
        this(plugin, productId, "standard", license, onError);
    }

    /**
     * @deprecated Use the {@link #AuthenticationHandler(Plugin, String, String, String, Consumer, Consumer)} constructor
     * instead to specify the plan ID. Calls to this constructor are equivalent to using the "standard" plan ID.
     */
    @Deprecated
    public AuthenticationHandler(Plugin plugin, String productId, String license, Consumer<Exception> onError, Consumer<AuthenticationResponse> onSuccess) {
        this(plugin, productId, "standard", license, onError, onSuccess);
    }

    public AuthenticationHandler(Plugin plugin, String productId, String planId, String license, Consumer<Exception> onError) {
        this(plugin, productId, planId, license, onError, auth -> {});
    }

    public AuthenticationHandler(Plugin plugin, String productId, String planId, String license, Consumer<Exception> onError, Consumer<AuthenticationResponse> onSuccess) {
        this.plugin = plugin;
        this.productId = productId;
        this.planId = planId;
        this.license = license;
        this.onError = onError;
        this.onSuccess = onSuccess;
        this.authCache = new AuthCache(plugin);
    }

    /**
     * Logs in, caches the token and grace-period data, then schedules a renewal 5 minutes before
     * the token expires. Returns null on any failure and the response otherwise, including a
     * grace-period response.
     */
    public AuthenticationResponse login() {
        try {
            AuthCache.CacheData data = authCache.read();
            // The cached signature is sent when one exists so the API can relate this login to the
            // earlier session. With no cache, null is sent.
            AuthenticationResponse response = LicenseAPI.login(productId, planId, license, data == null ? null : data.getSignature(), buildInfo);
            authCache.save(response.getAuthToken(), response.getGracePeriodSignature(), response.getGracePeriodExpiry());
            // A token expiring 10 minutes from now gives a delay of 5 minutes. An expiry inside
            // the 5-minute margin gives zero or less, which is treated as a clock problem.
            long millis = response.getAuthTokenExpiry() - System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5);
            if(millis <= 0) {
                onError.accept(new Exception("Authentication expiration time already expired. Is your clock with right time?"));
                return null;
            }
            currentTask = Core.getSchedulerService().schedule(() -> renewAuthToken(1), millis, TimeUnit.MILLISECONDS);
            callSuccess(response);
            return response;
        } catch (Exception e) {
            // If the API refuses the request (e.g., 401, or other non-server errors),
            // we must not allow the grace period to bypass this.
            if (isRefusal(e)) {
                callError(e);
                return null;
            }

            try {
                tryGracePeriodVerification(e);
                AuthCache.CacheData data = authCache.read();
                // This response is built from cached values only. The auth token is null and the
                // token expiry is -1, so callers must not schedule from that expiry.
                AuthenticationResponse forged = new AuthenticationResponse(
                        null,
                        data.getSignature(),
                        -1,
                        data.getGracePeriodSignature(),
                        data.getGracePeriodExpiry());
                callSuccess(forged);
                return forged;
            } catch (Exception ex) {
                // Grace period verification failed: report the error and retry the login later.
                callError(ex);
                // No renewal is pending after a failed grace check, so a fresh login is retried
                // every 5 minutes until one succeeds or is refused.
                currentTask = Core.getSchedulerService().schedule(() -> login(), 5, TimeUnit.MINUTES);
                return null;
            }
        }
    }

    /**
     * Determines if the error is an explicit refusal from the API (e.g., revoked license, unauthorized request).
     *
     * @param e The exception encountered during authentication.
     * @return {@code true} if the request was refused by the API and grace period should be skipped.
     */
    private static boolean isRefusal(Exception e) {
        if (e instanceof LicenseAPI.UnexpectedApiException) {
            // Any status below 500 counts as a refusal, including 3xx and 4xx. Only 5xx is treated
            // as a server fault that may fall back to the grace period.
            return ((LicenseAPI.UnexpectedApiException) e).getStatusCode() < 500;
        }
        // Every typed API error except the internal-server one is a refusal. Non-API exceptions
        // such as network failures return false and allow the grace period.
        return e instanceof LicenseAPI.ApiException && !(e instanceof LicenseAPI.InternalServerErrorException);
    }

    /**
     * Attempts to verify the local grace period signature if the API fails.
     *
     * @param e The original exception that caused the API failure.
     * @throws Exception If the grace period is unavailable, invalid, or has expired.
     */
    private void tryGracePeriodVerification(Exception e) throws Exception {
        AuthCache.CacheData data = authCache.read();
        // With no cached data there is nothing to fall back on, so the original failure is
        // rethrown unchanged.
        if (data == null) throw e;

        // A stored signature that is not valid Base64 makes decode throw IllegalArgumentException,
        // which the callers treat as a failed grace check.
        byte[] signature = Base64.getDecoder().decode(data.getGracePeriodSignature());
        GracePeriodVerification verification = new GracePeriodVerification(signature, data.getGracePeriodExpiry());

        if (!verification.validate()) {
            throw new Exception(e.getMessage() + ". Grace period has passed.");
        }
    }

    public void logout() {
        try {
            // Only a handler whose last outcome was success sends a logout. A failed or never-run
            // login skips both cancelling the task and the API call.
            if(!authenticated) return;
            AuthCache.CacheData data = authCache.read();
            if(currentTask != null) {
                // The pending login or renewal is cancelled before the API logout so that it
                // cannot run after logout.
                currentTask.cancel(true);
                currentTask = null;
            }
            if(data == null) return;
            LicenseAPI.logout(data.getSignature());
        } catch (Exception ignored) {}
    }

    /**
     * tryCount starts at 1. Network-type failures that also fail the grace check retry every 5
     * minutes, and the third such failure falls back to a full login.
     */
    private void renewAuthToken(int tryCount) {
        try {
            AuthCache.CacheData data = authCache.read();
            if(data == null) {
                login();
                return;
            }
            RenewResponse response = LicenseAPI.renew(data.getSignature());
            authCache.save(response.getAuthToken(), response.getGracePeriodSignature(), response.getGracePeriodExpiry());
            long millis = response.getAuthTokenExpiry() - System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5);
            if(millis <= 0) {
                onError.accept(new Exception("Authentication expiration time already expired. Is your clock with right time"));
                return;
            }
            currentTask = Core.getSchedulerService().schedule(() -> renewAuthToken(1), millis, TimeUnit.MILLISECONDS);
        } catch (LicenseAPI.ApiException e) {
            callError(e);
        } catch (Exception e) {
            try {
                tryGracePeriodVerification(e);
                AuthCache.CacheData data = authCache.read();
                AuthenticationResponse forged = new AuthenticationResponse(
                        null,
                        data.getSignature(),
                        -1,
                        data.getGracePeriodSignature(),
                        data.getGracePeriodExpiry());
                // Nothing is scheduled after a grace-period success, so no renewal or login
                // follows from this path.
                callSuccess(forged);
            } catch (Exception ex) {
                plugin.getLogger().warn("An unexpected error occurred while renewing plugin connection: " + ex.getMessage());
                if(tryCount == 3) {
                    callError(ex);
                    currentTask = Core.getSchedulerService().schedule(() -> login(), 5, TimeUnit.MINUTES);
                } else {
                    currentTask = Core.getSchedulerService().schedule(() -> renewAuthToken(tryCount + 1), 5, TimeUnit.MINUTES);
                }
            }
        }
    }

    /**
     * The flag changes on the calling thread, while the callback is handed to the plugin's
     * synchronous scheduler and runs later.
     */
    public void callError(Exception e) {
        authenticated = false;
        plugin.getScheduler().runSync(() -> onError.accept(e));
    }

    public void callSuccess(AuthenticationResponse response) {
        authenticated = true;
        plugin.getScheduler().runSync(() -> onSuccess.accept(response));
    }

}
