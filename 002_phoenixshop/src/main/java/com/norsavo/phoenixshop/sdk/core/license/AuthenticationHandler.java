package com.norsavo.phoenixshop.sdk.core.license;

import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.core.Core;

import java.util.Base64;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Getter;

/**
 * Main handler for Phoenix Plugins authentication. <br> This class manages the lifecycle of a plugin's connection to
 * the Phoenix Plugins license server, including initial login, automatic token renewal, and grace period fallback.
 *
 */
@Getter
public class AuthenticationHandler {

  private final Plugin plugin;
  /**
   * Plan identifier sent with the login request.
   */
  private final String planId;
  private final String productId;
  private final String license;
  private final Consumer<Exception> onError;
  private final Consumer<AuthenticationResponse> onSuccess;
  private final AuthCache authCache;
  private final BuildInfo buildInfo = new BuildInfo(
      "XXXX_INSERT_PLUGIN_ID_XXXX",
      "stable",
      "1.1.0",
      "14"
  );
  private ScheduledFuture<?> currentTask;

  @Getter
  private boolean authenticated;

  /**
   * Legacy constructor using the {@code "standard"} plan.
   *
   * @param plugin the plugin instance
   * @param productId the Phoenix Plugins product ID
   * @param license the license
   * @param onError callback invoked on authentication failure
   */
  @Deprecated
  public AuthenticationHandler(Plugin plugin, String productId, String license, Consumer<Exception> onError) {
    this(plugin, productId, "standard", license, onError);
  }

  /**
   * Legacy constructor with success callback, using the {@code "standard"} plan.
   *
   * @param plugin the plugin instance
   * @param productId the Phoenix Plugins product ID
   * @param license the license
   * @param onError callback invoked on authentication failure
   * @param onSuccess callback invoked on successful authentication
   */
  @Deprecated
  public AuthenticationHandler(Plugin plugin, String productId, String license, Consumer<Exception> onError,
      Consumer<AuthenticationResponse> onSuccess) {
    this(plugin, productId, "standard", license, onError, onSuccess);
  }

  /**
   * Creates a new AuthenticationHandler for the given plan.
   *
   * @param plugin the plugin instance
   * @param productId the Phoenix Plugins product ID
   * @param planId the plan identifier (e.g. "standard")
   * @param license the license
   * @param onError callback invoked on authentication failure
   */
  public AuthenticationHandler(Plugin plugin, String productId, String planId, String license,
      Consumer<Exception> onError) {
    this(plugin, productId, planId, license, onError, (a) -> {
    });
  }

  /**
   * Creates a new AuthenticationHandler for the given plan.
   *
   * @param plugin the plugin instance
   * @param productId the Phoenix Plugins product ID
   * @param planId the plan identifier (e.g. "standard")
   * @param license the license
   * @param onError callback invoked on authentication failure
   * @param onSuccess callback invoked on successful authentication
   */
  public AuthenticationHandler(Plugin plugin, String productId, String planId, String license,
      Consumer<Exception> onError, Consumer<AuthenticationResponse> onSuccess) {
    this.plugin = plugin;
    this.productId = productId;
    this.planId = planId;
    this.license = license;
    this.onError = onError;
    this.onSuccess = onSuccess;
    this.authCache = new AuthCache(plugin);
  }

  /**
   * Attempts to authenticate the plugin with the license server. <br> Upon success, it caches the response and
   * schedules automatic token renewal. <br> In case of failure, it attempts to validate using the local grace
   * period signature.
   *
   * @return the authentication response, or null if failed and no grace period is valid
   */
  public AuthenticationResponse login() {
    try {
      AuthCache.CacheData cacheData = authCache.read();
      AuthenticationResponse resp = LicenseAPI.login(
          productId, planId,
          license,
          cacheData == null ? null : cacheData.getSignature(),
          buildInfo);
      authCache.save(resp.getAuthToken(), resp.getGracePeriodSignature(), resp.getGracePeriodExpiry());
      // Renewal is planned five minutes before the token expires; for example an expiry 60 minutes
      // away gives a 55 minute delay.
      long delay =
          (resp.getAuthTokenExpiry() - System.currentTimeMillis()) - TimeUnit.MINUTES.toMillis(5);
      // An expiry within five minutes, or a local clock far ahead of the server, leaves no time to
      // renew, so login is reported failed without scheduling anything.
      if (delay <= 0) {
        // This reports straight to onError on the calling thread and leaves authenticated
        // unchanged, unlike callError.
        onError.accept(new Exception("Authentication expiration time already expired."
            + " Is your clock with right time?"));
        return null;
      }
      this.currentTask = Core
          .getSchedulerService()
          .schedule(() -> renewAuthToken(1), delay, TimeUnit.MILLISECONDS);
      callSuccess(resp);
      return resp;
    } catch (Exception e) {
      // Any failure, including an error from the server itself, falls back to the cached grace
      // period before giving up.
      try {
        tryGracePeriodVerification(e);
        AuthCache.CacheData cacheData = authCache.read();
        // The offline response has no version and an expiry of -1, and no renewal is scheduled;
        // the plugin stays on the grace period until a later login or restart.
        AuthenticationResponse resp = new AuthenticationResponse(
            null,
            cacheData.getSignature(),
            -1L,
            cacheData.getGracePeriodSignature(),
            cacheData.getGracePeriodExpiry());
        callSuccess(resp);
        return resp;
      } catch (Exception e1) {
        callError(e1);
        // When both the server and the grace period fail, a fresh login is retried every five
        // minutes until one succeeds.
        this.currentTask = Core
            .getSchedulerService()
            .schedule(this::login, 5, TimeUnit.MINUTES);
        return null;
      }
    }

  }

  /**
   * Rethrows the original error when nothing is cached, so the caller sees the real cause rather
   * than a cache problem.
   */
  private void tryGracePeriodVerification(Exception e) throws Exception {
    AuthCache.CacheData cacheData = authCache.read();
    if (cacheData == null) {
      throw e;
    }

    GracePeriodVerification gracePeriodVerification = new GracePeriodVerification(
        Base64.getDecoder().decode(cacheData.getGracePeriodSignature()),
        cacheData.getGracePeriodExpiry());
    // The cached expiry is passed in together with its signature, so validation checks both the
    // signature and the remaining time.
    if (!gracePeriodVerification.validate()) {
      throw new Exception(e.getMessage() + ". Grace period has passed.");
    }
  }

  /**
   * Logs out the current session from the Phoenix Plugins license server. <br> Cancels the pending task and uses the
   * cached signature to end the session.
   */
  public void logout() {
    try {
      // Nothing is sent when no session was ever confirmed, including the state after callError.
      if (!authenticated) {
        return;
      }
      AuthCache.CacheData cacheData = authCache.read();
      if (currentTask != null) {
        // The pending renewal or retry is cancelled before contacting the server, so it cannot
        // start a new session after logout.
        currentTask.cancel(true);
        currentTask = null;
      }
      if (cacheData == null) {
        return;
      }
      LicenseAPI.logout(cacheData.getSignature());
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Renews the authentication token using the cached session signature. <br> If renewal fails, the grace period is
   * checked first; if that fails too, the renewal is retried, and on the third attempt the handler reports the error
   * and falls back to a full re-login.
   *
   * @param tryCount the current retry attempt count
   */
  private void renewAuthToken(int tryCount) {
    try {
      AuthCache.CacheData cacheData = authCache.read();
      // Without a cached token there is nothing to renew, so a full login starts over.
      if (cacheData == null) {
        login();
        return;
      }
      RenewResponse resp = LicenseAPI.renew(cacheData.getSignature());
      authCache.save(resp.getAuthToken(), resp.getGracePeriodSignature(), resp.getGracePeriodExpiry());
      long delay =
          (resp.getAuthTokenExpiry() - System.currentTimeMillis()) - TimeUnit.MINUTES.toMillis(5);
      if (delay <= 0) {
        onError.accept(new Exception("Authentication expiration time already expired."
            + " Is your clock with right time"));
        return;
      }
      this.currentTask = Core
          .getSchedulerService()
          .schedule(() -> renewAuthToken(1), delay, TimeUnit.MILLISECONDS);
    } catch (LicenseAPI.ApiException e) {
      callError(e);
    } catch (Exception e) {
      try {
        tryGracePeriodVerification(e);
        AuthCache.CacheData cacheData = authCache.read();
        AuthenticationResponse resp = new AuthenticationResponse(
            null,
            cacheData.getSignature(),
            -1L,
            cacheData.getGracePeriodSignature(),
            cacheData.getGracePeriodExpiry());
        callSuccess(resp);
      } catch (Exception e1) {
        plugin.getLogger().warn("An unexpected error occurred while renewing plugin connection: " + e1.getMessage());
        // Attempts run 1, 2 and 3 five minutes apart; after the third failure the handler reports
        // the error and switches to a full login loop.
        if (tryCount == 3) {
          callError(e1);
          this.currentTask = Core
              .getSchedulerService()
              .schedule(this::login, 5, TimeUnit.MINUTES);
        } else {
          this.currentTask = Core
              .getSchedulerService()
              .schedule(() -> renewAuthToken(tryCount + 1), 5, TimeUnit.MINUTES);
        }
      }
    }
  }

  /**
   * Triggers the error callback on the main server thread.
   *
   * @param e the exception that occurred
   */
  public void callError(Exception e) {
    // The flag is set on the calling thread before the callback runs later on the main thread.
    this.authenticated = false;
    plugin.getScheduler().runSync(
        () -> onError.accept(e)
    );
  }

  /**
   * Triggers the success callback on the main server thread.
   *
   * @param r the authentication response data
   */
  public void callSuccess(AuthenticationResponse r) {
    this.authenticated = true;
    plugin.getScheduler().runSync(
        () -> onSuccess.accept(r)
    );
  }

}
