/*
 * Drives the auction house through its lifecycle. load() builds a fresh AuctionConfiguration,
 * upgrades the file's item lists, then loads and opens a configuration worker on it. Only when the
 * config is enabled does it create the AuctionManager and attach placeholders, menus, listener,
 * command and a repeating tick to that manager. unload() tears these down with null checks, so it
 * also works after a load that stopped early, and flushes and closes the worker last. The webhooks
 * passed through the setter must be set before load() for the manager to get them.
 */
package com.norsavo.phoenixshop.auctionhouse;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.auctionhouse.menus.AuctionConfirmMenuConfiguration;
import com.norsavo.phoenixshop.auctionhouse.menus.AuctionHouseMenuConfiguration;
import com.norsavo.phoenixshop.auctionhouse.menus.BundleLayout;
import com.norsavo.phoenixshop.auctionhouse.menus.BundleMenuConfiguration;
import com.norsavo.phoenixshop.auctionhouse.menus.CollectionMenuConfiguration;
import com.norsavo.phoenixshop.auctionhouse.menus.HistoryMenuConfiguration;
import com.norsavo.phoenixshop.auctionhouse.menus.MyListingsMenuConfiguration;
import com.norsavo.phoenixshop.auctionhouse.menus.PreviewMenuConfiguration;
import com.norsavo.phoenixshop.auctionhouse.menus.SellMenuConfiguration;
import com.norsavo.phoenixshop.auctionhouse.menus.WatchlistMenuConfiguration;
import com.norsavo.phoenixshop.editor.menus.EditorGlobalMenusLayout;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.configuration.ContainerConfiguration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.workers.AsyncQueueConfigurationWorker;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Material;

/**
 * Owns the auction-house lifecycle: the configuration worker, the {@link AuctionManager}, the
 * command, the listener and the menu overrides. {@link #load()} and {@link #unload()} are the
 * enable/disable points; {@link #reload()} is unload-then-load.
 */
public class AuctionHouse {

    /** The group every auction menu registers under. */
    public static final String MENU_GROUP = "auction-house";

    /**
     * Config file name, resolved against the data folder for the upgrade step and also handed to
     * the worker.
     */
    private static final String FILE = "auction-house.yml";
    /**
     * Scheduler periods are in ticks; at the usual 20 ticks per second the manager ticks about
     * once a second.
     */
    private static final long TICK_PERIOD = 20L;
    private static final long RESEND_DELAY = 20L;
    private static final String DEFAULT_COMMAND = "ah";
    private static final List<String> DEFAULT_ALIASES = Arrays.asList("auction", "auctionhouse");
    /**
     * Prefix for the main menu names, e.g. "auction-house/sell"; unregisterMenus rebuilds the same
     * names from MENU_GROUP and MENUS.
     */
    private static final String MENU_FOLDER = MENU_GROUP + "/";
    /**
     * Must name the same menus registerMenus registers under MENU_FOLDER, since unregisterMenus
     * only removes the names listed here.
     */
    private static final String[] MENUS = {"main", "sell", "listings", "collection",
            "history", "preview", "watchlist", "bundle"};

    private final PhoenixShop shop;

    /**
     * Read only when load() builds the manager, so a value set afterwards takes effect on the next
     * load or reload.
     */
    @Setter
    private AuctionWebhooks webhooks;
    /**
     * Null while the auction house is disabled or unloaded.
     */
    @Getter
    private AuctionManager manager;
    /**
     * Replaced on every load and not cleared by unload, so it keeps the last values read even when
     * disabled.
     */
    @Getter
    private AuctionConfiguration configuration;

    private AsyncQueueConfigurationWorker worker;
    private AuctionListener listener;
    private AuctionCommand command;
    private Task ticker;

    public AuctionHouse(PhoenixShop shop) {
        this.shop = shop;
    }

    /** Reads the config and, when enabled, boots the manager, command and listener. */
    public void load() throws Exception {
        AuctionConfiguration configuration = new AuctionConfiguration();
        configuration.setLite(shop.isLite());
        this.configuration = configuration;

        // Rewrites the file on disk before the worker reads it, so the worker loads the upgraded
        // form; the log line appears only when the upgrade reports a change.
        if (AuctionConfiguration.upgradeItemLists(new File(shop.getDataFolder(), FILE))) {
            shop.getLogger().info("Moved the item lists in " + FILE + " to full items.");
        }

        // The worker is opened even when disabled, so save() can still queue config saves;
        // unload() flushes and closes it.
        worker = new AsyncQueueConfigurationWorker(shop, configuration, null, FILE);
        worker.load();
        worker.open();

        // Nothing else starts while the auction house is disabled.
        if (!configuration.isEnabled()) return;

        // Built before everything below, since placeholders, listener, command and ticker all hold
        // this manager.
        manager = new AuctionManager(shop, configuration, webhooks);
        manager.load();

        shop.getPlaceholders().registerRequester(MENU_GROUP, new AuctionPlaceholders(manager));
        registerMenus();

        listener = new AuctionListener(shop, manager);
        shop.getEventBus().registerListener(listener);

        command = new AuctionCommand(shop, manager, DEFAULT_COMMAND, DEFAULT_ALIASES);
        shop.getCommands().add(MENU_GROUP, command, DEFAULT_COMMAND, DEFAULT_ALIASES, true);
        // Resend the command tree a little later so clients pick up the new command.
        shop.getCommands().sync();
        shop.getScheduler().runSync(() -> shop.getCommands().resendCommands(), RESEND_DELAY);

        // First runs after one period, then every TICK_PERIOD ticks; the Task is kept so unload()
        // can cancel it.
        ticker = shop.getScheduler().scheduleSync(manager::tick, TICK_PERIOD, TICK_PERIOD);
    }

    /** Queues a save of the config and recategorizes the listings. */
    public void save() {
        // Both calls are null-guarded, so save() also runs when disabled (no manager) or after
        // unload.
        if (worker != null) worker.queueSave();
        if (manager != null) manager.recategorize();
    }

    /** Tears down everything {@link #load()} started. */
    public void unload() {
        // Stopped first so no further tick is scheduled against the manager unloaded below.
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        if (command != null) {
            shop.getCommands().remove(MENU_GROUP);
            command = null;
        }
        if (listener != null) {
            shop.getEventBus().unregisterListener(listener);
            listener = null;
        }

        // Run without a guard, so they also execute after a load that stopped at the enabled
        // check.
        BundleLayout.closeAll(shop.getScheduler());
        shop.getPlaceholders().unregisterRequester(MENU_GROUP);
        unregisterMenus();

        if (manager != null) {
            manager.unload();
            manager = null;
        }
        // Flushed before it is closed so queued saves are written out; it goes last, after the
        // manager.
        if (worker != null) {
            worker.flush();
            worker.close();
            worker = null;
        }
    }

    private void registerMenus() {
        registerMenu(MENU_FOLDER + "main", Material.GOLD_BLOCK, AuctionHouseMenuConfiguration::new, null);
        registerMenu(MENU_FOLDER + "sell", Material.EMERALD, SellMenuConfiguration::new, null);
        registerMenu(MENU_FOLDER + "listings", Material.WRITABLE_BOOK, MyListingsMenuConfiguration::new, null);
        registerMenu(MENU_FOLDER + "collection", Material.ENDER_CHEST, CollectionMenuConfiguration::new, null);
        registerMenu(MENU_FOLDER + "history", Material.BOOK, HistoryMenuConfiguration::new, null);
        registerMenu(MENU_FOLDER + "preview", Material.SHULKER_BOX, PreviewMenuConfiguration::new, null);
        registerMenu(MENU_FOLDER + "watchlist", Material.ENDER_EYE, WatchlistMenuConfiguration::new, "auction-watchlist");
        registerMenu(MENU_FOLDER + "bundle", Material.CHEST, BundleMenuConfiguration::new, "auction-bundles");
        // Confirm menus register under the file name their kind supplies rather than under
        // MENU_FOLDER; unregisterMenus loops over the same kinds.
        for (AuctionConfirmMenuConfiguration.Kind kind : AuctionConfirmMenuConfiguration.Kind.values()) {
            // Only the bid confirmation is a premium feature.
            String feature = kind == AuctionConfirmMenuConfiguration.Kind.BID ? "auction-bidding" : null;
            registerMenu(kind.getFile(), Material.LIME_DYE,
                    () -> new AuctionConfirmMenuConfiguration(kind), feature);
        }
    }

    /**
     * A null premiumFeature marks a free menu. The editor layout always gets the menu, the shop
     * only when it is free or the build is not lite; e.g. the watchlist in a lite build appears in
     * the editor but is not passed to global().
     */
    private void registerMenu(String name, Material icon, Supplier<? extends ContainerConfiguration> defaults,
                              String premiumFeature) {
        EditorGlobalMenusLayout.register(MENU_GROUP, name, icon, defaults, premiumFeature);
        // Premium menus are only handed to the shop outside the lite build.
        if (premiumFeature == null || !shop.isLite()) {
            shop.getShopMenus().global(name, defaults);
        }
    }

    private void unregisterMenus() {
        for (String menu : MENUS) EditorGlobalMenusLayout.unregister(MENU_GROUP + "/" + menu);
        for (AuctionConfirmMenuConfiguration.Kind kind : AuctionConfirmMenuConfiguration.Kind.values()) {
            EditorGlobalMenusLayout.unregister(kind.getFile());
        }
    }

    /** Unloads then loads, surfacing any load failure to the log. */
    public void reload() {
        // Unload runs even if the load that follows fails, which leaves the auction house stopped
        // with the error logged rather than thrown.
        unload();
        try {
            load();
        } catch (Exception ex) {
            shop.getLogger().error("Could not load " + FILE + " and start the auction house", ex);
        }
    }
}
