package com.norsavo.phoenixshop;

import com.google.common.collect.Lists;
import com.norsavo.phoenixshop.configurations.SettingsConfiguration;
import com.norsavo.phoenixshop.internal.OfficialAddon;
import com.norsavo.phoenixshop.internal.ServerLinks;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.internal.UpdateNotices;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.lib.common.utils.api.NorsaVoAPI;
import com.norsavo.phoenixshop.lib.common.utils.api.ServerLinkManager;
import com.norsavo.phoenixshop.lib.common.utils.api.ServerLinkMetrics;
import com.norsavo.phoenixshop.lib.common.utils.api.UpdateNotifier;
import com.norsavo.phoenixshop.lib.common.utils.api.authentication.AuthenticationHandler;
import com.norsavo.phoenixshop.lib.common.utils.configuration.workers.AsyncQueueConfigurationWorker;
import com.norsavo.phoenixshop.lib.common.utils.utility.TimeUtil;
import com.norsavo.phoenixshop.sdk.api.Platform;
import com.norsavo.phoenixshop.sdk.api.plugin.addons.AddonRefusedException;
import com.norsavo.phoenixshop.util.Folders;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit entry point shared by the Premium and Lite editions. Each one overrides {@link #getEdition()}:
 * Premium authenticates its license before starting, while Lite starts straight away.
 */
public abstract class ShopPlatform extends JavaPlugin implements Platform {

    /** The Premium product id; Lite uses {@code phoenix-shop-lite}. */
    public static final String PRODUCT_ID = "phoenix-shop";
    /** The plan the Premium license is checked against. */
    private static final String PLAN_ID = "premium";

    /**
     * The data folder of the free version, copied over on the first start of Premium.
     */
    private static final String LITE_FOLDER = "PhoenixShopLite";

    /** The bStats plugin id. */
    private static final int BSTATS_ID = 34650;

    /**
     * Ticks to wait after a retried login before telling the issuer that the license is still invalid.
     */
    private static final long RETRY_REPLY_DELAY = 60L;

    /**
     * The config.yml settings read only by Premium features, removed from the free version's config.
     */
    static final String[] PREMIUM_SETTINGS = {
            "undo",
            "search",
            "alerts",
            "database",
    };

    /**
     * The settings.yml settings read only by Premium features, removed from the free version's file.
     */
    static final String[] PREMIUM_FILE_SETTINGS = {
            "ip-limit",
    };

    /** The settings file in the data folder. */
    private static final String SETTINGS_FILE = "settings.yml";

    /** Where the license check stands. */
    public enum LicenseState {
        /**
         * The Lite version: there is no license to check.
         */
        NOT_NEEDED,
        /**
         * Still waiting for the first answer.
         */
        CHECKING,
        /**
         * The license is valid and active.
         */
        VALID,
        /**
         * The server could not be reached; the grace period is running.
         */
        GRACE,
        /**
         * The license is invalid: the whole plugin runs in limited mode.
         */
        LIMITED
    }

    /**
     * The shared core, built in {@link #onEnable}.
     */
    @Getter
    private PhoenixShop plugin;

    /**
     * The plugin settings (config.yml).
     */
    @Getter
    private SettingsConfiguration configuration;

    /**
     * The worker that keeps config.yml synced with the class.
     */
    @Getter
    private AsyncQueueConfigurationWorker configurationWorker;

    /**
     * The session with the license API. Null in Lite.
     */
    @Getter
    private AuthenticationHandler authenticator;

    /**
     * Whether the plugin is running with an accepted license.
     */
    @Getter
    private boolean licenseActivated = false;

    /**
     * Whether the plugin has already finished starting up, in either mode.
     */
    @Getter
    private boolean started;

    /**
     * The license state as of the last answer of the API.
     */
    @Getter
    private volatile LicenseState licenseState = LicenseState.CHECKING;

    /**
     * The API error code that stopped the license last time; 0 if there is no error.
     */
    @Getter
    private int errorCode;

    /**
     * The last license error, if any.
     */
    @Getter
    private Exception errorException;

    /**
     * When the grace period ends (epoch milliseconds).
     */
    @Getter
    private long graceExpiry;

    /**
     * The metrics service, running only while the plugin is up.
     */
    @Getter
    private Metrics metrics;

    /**
     * The release notifier.
     */
    @Getter
    private UpdateNotifier updateNotifier;

    /**
     * The server links service (Lite only).
     */
    @Getter
    private ServerLinkManager serverLinkManager;

    /**
     * Sends the server statistics through the server links service.
     */
    @Getter
    private ServerLinkMetrics serverLinkMetrics;

    @Setter
    @Getter
    protected List<String> header;

    /**
     * The edition to launch as.
     *
     * @return the current edition
     */
    protected abstract Edition getEdition();

    /**
     * Hook for whatever is specific to the edition.
     *
     * @param core the recently created core
     * @throws Exception
     *         when something fails to register.
     */
    protected void registerFeatures(PhoenixShop core) throws Exception {
        // Nothing by default.
    }

    /**
     * Hook for reloading whatever is specific to the edition.
     *
     * @param core the recently reloaded core
     */
    protected void reloadFeatures(PhoenixShop core) {
        // Nothing by default.
    }

    @Override
    public void onEnable() {
        try {
            // Runs first, before anything creates the data folder, because the copy is made only
            // when that folder does not exist yet.
            copyLiteFolder();

            plugin = new PhoenixShop(this, getEdition());
            // The gate is set before any add-on can load, so every add-on passes checkAddon.
            plugin.getAddonRegistry().setGate(this::checkAddon);
            // Only Premium has a license that can lapse.
            plugin.getLimitedMode().setProblem(this::describeLicenseProblem);

            configuration = new SettingsConfiguration(getEdition());
            configurationWorker = new AsyncQueueConfigurationWorker(plugin, configuration, "config.yml");
            updateNotifier = new UpdateNotifier(getEdition() == Edition.PREMIUM ? PRODUCT_ID : "phoenix-shop-lite",
                    getDescription().getVersion(), getDataFolder(), getLogger());

            // The name of the edition is shown in the banner.
            String productName = getEdition() == Edition.PREMIUM ? "Phoenix Shop" : "Phoenix Shop Free";
            header = Lists.newArrayList(
                    "§b  ____  §9  ____   ",
                    "§b |  _ \\ §9 / ___|  ",
                    "§b | |_) |§9 \\___ \\   §2" + productName + " §bv" + getDescription().getVersion() + "      ",
                    "§b |  __/ §9  ___) |  §8https://vendor.example/",
                    "§b |_|    §9 |____/   ",
                    "                                                 "
            );

            // The pool size is read from disk before the utilities start.
            seedPoolSize();

            Utilities.enable(plugin);
            // Players already online, as after a reload, would otherwise be missing from the
            // online set.
            registerOnlinePlayers();

            header.forEach(this::sendConsoleMessage);
            sendConsoleMessage("§eLoading settings...");
            // The chest shop section is moved out before validation, so validate works on the file
            // without it.
            moveChestShopSettings(configurationWorker.getConfigurationFile());
            // Lite strips Premium-only keys from disk before validate and open read config.yml.
            stripPremiumSettings();
            configurationWorker.validate();
            // Premium keeps product-license at the top of config.yml.
            if (getEdition() == Edition.PREMIUM) {
                // Runs after validate so the line is reordered in the file as validate left it,
                // and before open.
                licenseOnTop(configurationWorker.getConfigurationFile());
            }
            configurationWorker.open();

            if (getEdition() == Edition.PREMIUM) {
                // Premium does not start here; start is called from the first license answer,
                // valid or not.
                authenticate();
            } else {
                licenseState = LicenseState.NOT_NEEDED;
                // Lite has no license, so it starts at once and never in limited mode.
                start(false);
            }
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Failed to start, disabling.", ex);
            // Any failure during start-up disables the plugin, which calls onDisable; every step
            // there checks for null.
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Brings up the shop, in limited mode or not. Lite calls it from {@link #onEnable}; Premium from the
     * first answer of the license check.
     */
    private void start(boolean limited) throws Exception {
        // Set before init and load, so the core is already limited while it starts.
        plugin.getLimitedMode().setActive(limited);
        plugin.init();
        // Only the free version uses the server links service.
        if (getEdition() == Edition.LITE) {
            startServerLink();
        }
        plugin.load();

        // Set only after load succeeded; the license callbacks use it to tell a first start from a
        // later switch.
        started = true;

        // The free version loads no add-ons, so an empty addons folder is only clutter.
        if (getEdition() != Edition.PREMIUM) {
            // Runs after load so an addons folder created during load is also seen.
            removeEmptyAddonsFolder();
        }

        // Guarded inside, so a second call from a later start does nothing.
        startMetrics();

        sendConsoleMessage("");
        sendConsoleMessage(limited ?
                "§c[PhoenixShop] Started in limited mode until the license is valid (see above)." :
                "§aPlugin loaded successfully!");
        sendConsoleMessage("§7[Any questions or problems that may arise, contact us through");
        sendConsoleMessage("§7the website or our discord: https://vendor.example/media/discord]");
        sendConsoleMessage("");

        startUpdateNotifier();
    }

    /**
     * Starts the server links service, once.
     */
    private void startServerLink() {
        // Guarded so a second start does not create a second service.
        if (serverLinkManager != null) {
            return;
        }
        serverLinkManager = new ServerLinkManager(PRODUCT_ID + "-lite", getDataFolder(), getLogger())
                .onChange(ServerLinks::announce);
        ServerLinks.attach(plugin, serverLinkManager);
        serverLinkManager.start();
        // Off when the server opts out of the statistics.
        if (!Boolean.FALSE.equals(configuration.getSendServerStatistics())) {
            serverLinkMetrics = new ServerLinkMetrics(this, serverLinkManager);
            serverLinkMetrics.start();
        }
    }

    /**
     * Starts the update check when it is turned on in the settings; new versions are reported in the console.
     */
    private void startUpdateNotifier() {
        // Skipped when the notifier was not built or the setting is off.
        if (updateNotifier == null || !configuration.isNotifyIfNewVersion()) {
            return;
        }
        updateNotifier.onUpdateFound(UpdateNotices::console);
        updateNotifier.start();
        // Reports a version that was just installed, besides any newer one found.
        if (updateNotifier.isJustUpdated()) {
            UpdateNotices.consoleUpdated(updateNotifier);
        }
    }

    /**
     * Validates the license and, if it is valid, completes the plugin startup.
     */
    private void authenticate() {
        sendConsoleMessage("§eValidating license...");
        licenseState = LicenseState.CHECKING;
        // A new session is built from the key in the settings each time.
        authenticator = createAuthenticator(configuration.getProductLicense());
        authenticator.login();
    }

    private AuthenticationHandler createAuthenticator(String license) {
        return new AuthenticationHandler(plugin, PRODUCT_ID, PLAN_ID, license,
                this::onLicenseError, this::onLicenseAccepted);
    }

    /**
     * The license was declared invalid or could not be checked. A license that stops working switches the
     * running plugin to limited mode without a reload; if the plugin has not started yet, it starts in
     * limited mode.
     */
    private void onLicenseError(Exception exception) {
        // An error that is not an API response gets code -1, which falls to the default "could not
        // be checked" text in all three reason methods, so it never matches a real API code.
        int errorCode = exception instanceof NorsaVoAPI.ApiResponseException ?
                ((NorsaVoAPI.ApiResponseException) exception).getErrorCode() : -1;
        // The problem is only printed when it changes, not on every recheck.
        boolean repeated = licenseState == LicenseState.LIMITED && errorCode == this.errorCode;
        this.errorCode = errorCode;
        this.errorException = exception;
        licenseState = LicenseState.LIMITED;
        if (!repeated) {
            printLicenseProblem();
        }

        try {
            // Three cases: running with an accepted license is switched to limited mode in place;
            // not started yet is started limited; already started limited needs nothing.
            if (licenseActivated) {
                plugin.enterLimitedMode();
                sendConsoleMessage("§c[PhoenixShop] The license stopped being valid, so PhoenixShop switched to "
                        + "limited mode. Nothing was lost: open menus were closed and their items handed back.");
            } else if (!started) {
                start(true);
            }
            // If the plugin is already started in limited mode, there is nothing to start and nothing to close.
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Could not start the limited mode, disabling.", ex);
            Bukkit.getPluginManager().disablePlugin(this);
        }
        // Cleared after the switch, so a later acceptance sees a started plugin that is not
        // activated and calls exitLimitedMode instead of starting again.
        licenseActivated = false;
    }

    /**
     * The license was accepted, either by the API or by the grace period when the API could not be reached.
     */
    private void onLicenseAccepted(NorsaVoAPI.AuthenticationResponse response) {
        // Read before it is overwritten, so the console messages below are printed only when the
        // state actually changes.
        LicenseState previous = licenseState;

        // An exception alongside an acceptance means the API could not be reached and the grace
        // period accepted the license.
        if (response.getException() != null) {
            // It only reports when the state changes, so rechecks do not fill the console.
            licenseState = LicenseState.GRACE;
            graceExpiry = response.getGracePeriodExpiry();
            if (previous != LicenseState.GRACE) {
                long diff = response.getGracePeriodExpiry() - System.currentTimeMillis();
                // The time left is clamped at zero and cut to whole seconds; for example 90500 ms
                // left gives 90 seconds.
                int secondsLeft = (int) (diff <= 0 ? 0 : (double) diff / 1000L);

                sendConsoleMessage(String.format("§4An error occurred while trying to authenticate %s:", getName()));
                sendConsoleMessage("§eOh no! Apparently there was an error contacting our server. " +
                        "But don't worry, the grace period has been activated.");
                sendConsoleMessage("§cGrace period will expire in " + TimeUtil.formatSecondsShort(secondsLeft) + ", so contact us before that happens!");
                sendConsoleMessage("§cError Message: " + response.getException());
            }
        } else {
            licenseState = LicenseState.VALID;
            if (previous != LicenseState.VALID) {
                sendConsoleMessage("§aGreat news! Your license is valid and active. Enjoy full access to all the features and benefits of this plugin.");
            }
        }

        // The license was accepted, so the last error no longer applies.
        errorCode = 0;
        errorException = null;

        // Already running with an accepted license: nothing to start or switch.
        if (licenseActivated) {
            return;
        }

        try {
            // Started means it came up in limited mode, or fell into it, so the core leaves
            // limited mode in place rather than being started twice.
            if (started) {
                plugin.exitLimitedMode();
                sendConsoleMessage("§a[PhoenixShop] The license is valid again: PhoenixShop is fully running, no restart needed.");
            } else {
                start(false);
            }
            // Set only after start or exitLimitedMode succeeded; if they throw, the plugin is
            // disabled and this stays false.
            licenseActivated = true;
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "Failed to start, disabling.", ex);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Explains in the console why the plugin is in limited mode: what still works, what is paused and how to
     * get out of it.
     */
    private void printLicenseProblem() {
        sendConsoleMessage("");
        sendConsoleMessage("§c[PhoenixShop] License problem: " + licenseProblemConsole() + ".");
        sendConsoleMessage("§e[PhoenixShop] PhoenixShop keeps running in limited mode. Still working: chest shop "
                + "protection, owners opening and breaking their own chest shops, chest shop earnings paid out "
                + "on join, the auction house collection bin and cancelling your own listings, /pshop reload, "
                + "/pshop doctor and /pshop history.");
        sendConsoleMessage("§e[PhoenixShop] Paused until it is fixed: buying and selling in the shops, /sell, "
                + "admin signs, chest shop trading and new chest shops, buying, bidding and listing in the "
                + "auction house, the editors and every add-on. All data is kept.");
        sendConsoleMessage("§e[PhoenixShop] To fix it: " + licenseFixConsole());
        sendConsoleMessage("");
    }

    /**
     * The license problem for the console, from the code of the latest API error.
     */
    private String licenseProblemConsole() {
        // Code 2 is a missing key, 3 too many sessions, 4 and 5 a refused key; anything else,
        // including -1, is the check failing.
        switch (errorCode) {
            case 2:
                return "the license key in config.yml does not exist for PhoenixShop";
            case 3:
                return "the license is already used by the maximum number of servers at the same time";
            case 4:
            case 5:
                return "the license key was refused or has been disabled";
            default:
                return "the license could not be checked ("
                        + (errorException == null ? "unknown error" : errorException.getMessage()) + ")";
        }
    }

    /**
     * How to get out of limited mode, for the console.
     */
    private String licenseFixConsole() {
        // Uses the same codes as licenseProblemConsole, so the two must change together.
        switch (errorCode) {
            case 2:
                return "copy your license key from vendor.example into product-license in plugins/PhoenixShop/"
                        + "config.yml, then run /pshop reload. No restart needed.";
            case 3:
                return "stop the other server that uses this license, or contact us on Discord for more sessions. "
                        + "It checks again every 5 minutes, or run /pshop reload.";
            case 4:
            case 5:
                return "check that product-license in plugins/PhoenixShop/config.yml holds the key shown on "
                        + "vendor.example, then run /pshop reload. If it is right, contact us on Discord: "
                        + "https://vendor.example/media/discord";
            default:
                return "make sure this server can reach vendor.example. It checks again every 5 minutes on "
                        + "its own, or run /pshop reload.";
        }
    }

    /**
     * The reason for limited mode, translated. Unlike {@link #printLicenseProblem}, which writes to the
     * console in English, this one is meant for players.
     *
     * @return the translated reason
     */
    public String describeLicenseProblem() {
        // Uses the same codes as the console texts; the default puts the error message, or ?, into
        // %error%.
        switch (errorCode) {
            case 2:
                return Translations.t("limited-mode.reasons.not-found")[0];
            case 3:
                return Translations.t("limited-mode.reasons.max-sessions")[0];
            case 4:
            case 5:
                return Translations.t("limited-mode.reasons.disabled")[0];
            default:
                return Translations.t("limited-mode.reasons.unreachable", "%error%",
                        errorException == null ? "?" : String.valueOf(errorException.getMessage()))[0];
        }
    }

    /**
     * Runs the license check again while in limited mode, with a new session built from the current
     * license key.
     *
     * @param issuer who to report the result to, a moment after the check
     */
    public void retryLicense(CommandSender issuer) {
        // Only a Premium plugin in limited mode retries; in every other state this does nothing
        // and the issuer gets no message.
        if (licenseState != LicenseState.LIMITED || getEdition() != Edition.PREMIUM) {
            return;
        }
        issuer.sendMessage(Translations.t("limited-mode.retrying"));

        // The old session is kept in a local so it can be stopped after the field is replaced.
        AuthenticationHandler previous = authenticator;
        if (previous != null) {
            // Stop the old session's pending check so it cannot answer after the new one.
            if (previous.getCurrentTask() != null) {
                // cancel(false) does not interrupt a check that is already running; it only stops
                // one that has not begun.
                previous.getCurrentTask().cancel(false);
            }
            previous.logout();
        }
        // The key is read again from the settings, so a key fixed in config.yml and reloaded is
        // used without a restart.
        AuthenticationHandler retry = createAuthenticator(configuration.getProductLicense());
        authenticator = retry;
        // The login runs off the main thread; the reply is sent on the main thread after a short delay.
        plugin.getScheduler().runAsync(() -> {
            retry.login();
            plugin.getScheduler().runSync(() -> {
                // The state is read again after the delay, so the issuer is told only if the new
                // check has not accepted the license by then.
                if (licenseState == LicenseState.LIMITED) {
                    issuer.sendMessage(Translations.t("limited-mode.still-invalid",
                            "%reason%", describeLicenseProblem()));
                }
            }, RETRY_REPLY_DELAY);
        });
    }

    /**
     * The time left until the grace period ends.
     *
     * @return milliseconds left, 0 when it has already run out.
     */
    public long getGraceTimeLeftMillis() {
        // Before any grace period graceExpiry is 0, so this returns 0.
        return Math.max(0, graceExpiry - System.currentTimeMillis());
    }

    /**
     * Decides whether an add-on may load. Lite loads none; a paid official add-on must be owned by the
     * license. Refusing throws {@link AddonRefusedException}.
     *
     * @param fileName name of the add-on, for the refusal message
     * @param mainClass main class of the add-on
     */
    private void checkAddon(String fileName, Class<?> mainClass) {
        // refuseAddon always throws, so for Lite nothing below this runs.
        if (getEdition() != Edition.PREMIUM) {
            refuseAddon(fileName, "add-ons need §c§lPhoenixShop Premium");
        }

        // The main class may extend an official one, so the superclasses are looked up too.
        for (Class<?> type = mainClass; type != null; type = type.getSuperclass()) {
            OfficialAddon addon = OfficialAddon.byMainClass(type.getName());
            if (addon == null) {
                continue;
            }
            if (addon.isPaid()) {
                requireOwnedAddon(fileName, addon.getProductId());
            }
            // A free official add-on is accepted as soon as it is found.
            return;
        }
    }

    /**
     * Checks that the license owns the paid official add-on.
     *
     * @param fileName name of the add-on, for the refusal message
     * @param productId product id of the add-on
     */
    private void requireOwnedAddon(String fileName, String productId) {
        // With no session there is nothing to ask, so the add-on is refused; refuseAddon throws,
        // so authenticator is never null below.
        if (authenticator == null) {
            refuseAddon(fileName, "it is a paid add-on, so it needs §c§lPhoenixShop Premium§c with a valid license");
        }
        boolean owned;
        try {
            owned = authenticator.ownsAddon(productId);
        } catch (Exception exception) {
            // Say that it could not be checked rather than that it is not owned.
            refuseAddon(fileName, "we §c§lcouldn't confirm that you own it§c (§f" + exception.getMessage()
                    + "§c). It is checked again on the next restart or reload");
            // Not reached, as refuseAddon throws; the return lets the compiler see that owned is
            // set below.
            return;
        }
        if (!owned) {
            refuseAddon(fileName, "it seems that §c§lyou don't own it");
        }
    }

    private void refuseAddon(String fileName, String reason) {
        sendConsoleMessage("");
        sendConsoleMessage("§4§l[!] §cThe §f§l" + fileName + "§c add-on didn't load because " + reason + "§c.");
        sendConsoleMessage("§cContact our support if you think there is a mistake: §fhttps://vendor.example/media/discord");
        sendConsoleMessage("");
        // The exception is how the add-on registry is told to skip this add-on; the console
        // message is printed first.
        throw new AddonRefusedException();
    }

    /**
     * Starts the bStats metrics, once, whatever the mode.
     */
    private void startMetrics() {
        // Started once, whatever the mode, even when start runs again.
        if (metrics != null) {
            return;
        }
        metrics = new Metrics(this, BSTATS_ID);
        metrics.addCustomChart(new SimplePie("premium_vs_lite", () ->
                getEdition() == Edition.PREMIUM ? "Premium" : "Lite"));
    }

    @Override
    public void onDisable() {
        if (updateNotifier != null) {
            // Each service is stopped only if it was created, since start-up may have failed part
            // way.
            updateNotifier.stop();
        }
        if (serverLinkMetrics != null) {
            serverLinkMetrics.stop();
            serverLinkMetrics = null;
        }
        if (serverLinkManager != null) {
            serverLinkManager.stop();
            serverLinkManager = null;
            // The links are detached only after the service they were attached to has stopped.
            ServerLinks.detach();
        }
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
        if (authenticator != null) {
            // The session is closed before the core unloads.
            authenticator.logout();
        }
        if (plugin != null) {
            try {
                // A failing unload is only logged, so the settings worker and utilities are still
                // closed after it.
                plugin.unload();
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "Failed to shut down cleanly.", ex);
            }
        }
        if (configurationWorker != null) {
            configurationWorker.close();
        }
        // Runs last, after the core that relies on the utilities is unloaded.
        Utilities.disable();
    }

    /**
     * Removes the settings the free version does not use, from memory and from {@code config.yml} and
     * {@code settings.yml} on disk. It only affects Lite: the paid version keeps them.
     */
    public void stripPremiumSettings() {
        // Premium keeps every setting, in memory and on disk.
        if (getEdition() != Edition.LITE) {
            return;
        }
        // First the in-memory settings, then the files on disk.
        configuration.stripPremium();
        // The in-memory settings are stripped first, so the values are also gone from what the
        // worker later writes.
        plugin.getSettingsFile().stripPremium();

        stripPremiumSettings(configurationWorker.getConfigurationFile(), PREMIUM_SETTINGS);
        stripPremiumSettings(new File(getDataFolder(), SETTINGS_FILE), PREMIUM_FILE_SETTINGS);
    }

    /**
     * Takes the chest shop settings out of config.yml and writes them to chest-shops.yml, the file they now
     * live in. Only the values are copied, under their full paths, which rebuild the sections.
     * <p>
     * If chest-shops.yml already exists, the old section is left and a warning is put out.
     *
     * @param config the real config.yml, see {@link AsyncQueueConfigurationWorker#getConfigurationFile()}
     */
    private void moveChestShopSettings(File config) {
        // With no config.yml yet there is nothing to move.
        if (!config.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        ConfigurationSection section = yaml.getConfigurationSection("player-shops");
        if (section == null) {
            return;
        }
        File target = new File(getDataFolder(), "chest-shops.yml");
        // An existing chest-shops.yml is never overwritten; the old section stays in config.yml.
        if (target.exists()) {
            getLogger().warning("config.yml still has a player-shops section, but chest shop settings now live in " +
                    "chest-shops.yml. The section in config.yml is ignored.");
            return;
        }
        YamlConfiguration moved = new YamlConfiguration();
        for (Map.Entry<String, Object> entry : section.getValues(true).entrySet()) {
            // Only leaf values are copied; their full paths rebuild the sections in the new file.
            if (!(entry.getValue() instanceof ConfigurationSection)) {
                moved.set(entry.getKey(), entry.getValue());
            }
        }
        try {
            // The new file is saved before the section is removed, so a failed save leaves
            // config.yml as it was.
            moved.save(target);
            yaml.set("player-shops", null);
            yaml.save(config);
            getLogger().info("Moved the chest shop settings from config.yml to chest-shops.yml.");
        } catch (IOException ex) {
            getLogger().log(Level.WARNING, "Could not move the chest shop settings from config.yml to "
                    + "chest-shops.yml", ex);
        }
    }

    /**
     * Moves the {@code product-license} line to the top of {@code config.yml} and drops trailing blank lines.
     * The file is edited as text, so comments are kept.
     *
     * @param configurationFile the real config.yml, see {@link AsyncQueueConfigurationWorker#getConfigurationFile()}
     */
    private void licenseOnTop(File configurationFile) {
        if (!configurationFile.isFile()) {
            return;
        }
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(configurationFile.toPath(), StandardCharsets.UTF_8));
            int index = -1;
            for (int i = 0; i < lines.size(); i++) {
                // Only a key at the start of a line counts, so an indented or commented key is not
                // moved.
                if (lines.get(i).startsWith("product-license:")) {
                    index = i;
                    break;
                }
            }
            // -1 means not found and 0 means already first; the file is then left untouched.
            if (index <= 0) {
                // Missing, or already on top.
                return;
            }
            // The removed line goes to index 0; for example line 7 becomes line 0 and lines 0 to 6
            // move down by one.
            lines.add(0, lines.remove(index));
            // Drop the trailing blank lines.
            while (!lines.isEmpty() && lines.get(lines.size() - 1).trim().isEmpty()) {
                lines.remove(lines.size() - 1);
            }
            Files.write(configurationFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            getLogger().log(Level.WARNING, "Could not move product-license to the top of " + configurationFile.getName(), ex);
        }
    }

    /**
     * Removes the given paths from a YAML file and saves it if anything was removed; otherwise the file is
     * left untouched.
     */
    private void stripPremiumSettings(File file, String[] paths) {
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        int removed = ShopPlatform.removePaths(yaml, paths);
        // Nothing removed means no save, so the file, comments included, is left as it is.
        if (removed == 0) {
            return;
        }
        try {
            yaml.save(file);
            getLogger().info("Removed " + removed + " Premium-only settings from " + file.getName()
                    + ": the free version does not use them.");
        } catch (IOException ex) {
            getLogger().log(Level.WARNING, "Could not remove the Premium-only settings from " + file.getName(), ex);
        }
    }

    /**
     * Removes every given path from the given section and returns the number of values removed. A path that
     * does not exist counts nothing; a section counts its values, and at least one.
     *
     * @param yaml the YAML to be cleaned up
     * @param paths the paths to remove
     * @return how many values were removed
     */
    static int removePaths(ConfigurationSection yaml, String[] paths) {
        int removed = 0;
        for (String path : paths) {
            if (!yaml.contains(path)) {
                continue;
            }
            // A section counts its leaf values, and at least 1 so an empty section still counts;
            // for example a section with 3 values adds 3, an empty one adds 1.
            removed += yaml.isConfigurationSection(path) ? Math.max(1, ShopPlatform.leaves(yaml.getConfigurationSection(path))) : 1;
            // Setting null removes the path and everything under it.
            yaml.set(path, null);
        }
        return removed;
    }

    /**
     * Counts the values in a section, sub-sections included.
     *
     * @param section the section to count
     * @return the number of values found; 0 if it is empty.
     */
    private static int leaves(ConfigurationSection section) {
        int count = 0;
        for (String key : section.getKeys(true)) {
            // Keys that are sections are not counted, only the values under them.
            if (!section.isConfigurationSection(key)) {
                count++;
            }
        }
        return count;
    }

    /**
     * On the first start of Premium, copies the data of the free version over. The free version's folder is
     * left as it is.
     */
    private void copyLiteFolder() {
        File target = getDataFolder();
        File lite = new File(target.getParentFile(), LITE_FOLDER);
        if (!ShopPlatform.shouldCopyLiteFolder(getEdition(), target, lite)) {
            return;
        }
        try {
            // The filter returns false for every path, so it leaves nothing out.
            Folders.copy(lite.toPath(), target.toPath(), path -> false);
            getLogger().info("Found no " + target.getName() + " folder, so the free version's data was copied over "
                    + "from " + LITE_FOLDER + ". That folder was left as it is.");
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not copy the free version's data from "
                    + LITE_FOLDER + " to " + target.getName(), ex);
        }
    }

    /**
     * Whether the free version's data should be copied: only for Premium, when its own data folder does not
     * exist yet and the free version's folder does.
     *
     * @param edition the edition that the plugin runs as
     * @param target the data folder of this plugin
     * @param lite   the data folder of the free version
     * @return {@code true} if the data should be copied.
     */
    static boolean shouldCopyLiteFolder(Edition edition, File target, File lite) {
        // A Premium folder that already exists is never overwritten.
        return edition == Edition.PREMIUM && !target.exists() && lite.isDirectory();
    }

    /**
     * Removes the addons folder if it is empty. It never touches one that still holds something.
     */
    private void removeEmptyAddonsFolder() {
        File folder = new File(getDataFolder(), "addons");
        String[] entries = folder.list();
        // A null list means no such folder; any entry keeps the folder.
        if (entries == null || entries.length != 0) {
            return;
        }
        if (!folder.delete()) {
            getLogger().warning("Could not remove the empty addons folder at " + folder.getPath());
        }
    }

    /**
     * Reads {@code performance.internal-pool-size} from config.yml on disk and sets it in the settings before
     * the configuration worker opens the file.
     */
    private void seedPoolSize() {
        File file = new File(getDataFolder(), "config.yml");
        if (!file.isFile()) {
            return;
        }
        // A missing key or zero keeps the default; only a positive size is used.
        int size = YamlConfiguration.loadConfiguration(file).getInt("performance.internal-pool-size", 0);
        if (size > 0) {
            configuration.setInternalPoolSize(size);
        }
    }

    /**
     * Prints to the console.
     *
     * @param message the already colored message to be sent.
     */
    protected void sendConsoleMessage(String message) {
        Bukkit.getConsoleSender().sendMessage(message);
    }

    /**
     * Adds the players already online to the online players set of {@link Utilities}, which is reached by
     * reflection.
     */
    private void registerOnlinePlayers() {
        try {
            // The field is read by name, so renaming it in Utilities ends in the warning below.
            Field field = Utilities.class.getDeclaredField("ONLINE_PLAYERS");
            field.setAccessible(true);
            // The cast is not checked per element; a set of another type would fail only when
            // used.
            @SuppressWarnings("unchecked")
            Set<UUID> online = (Set<UUID>) field.get(null);
            for (Player player : Bukkit.getOnlinePlayers()) {
                online.add(player.getUniqueId());
            }
        } catch (ReflectiveOperationException | ClassCastException ex) {
            getLogger().log(Level.WARNING, "Could not register the players already online.", ex);
        }
    }
}
