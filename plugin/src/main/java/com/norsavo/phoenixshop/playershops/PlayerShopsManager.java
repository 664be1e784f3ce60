package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.configurations.PlayerShopPriceLimit;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.menus.ChestShopTradeMenu;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class PlayerShopsManager {

    private static final String CODE_PREFIX = "chestshop_";
    private static final int MAX_NOTICES = 20;
    private static final long EDIT_NOTICE_MILLIS = 60_000;

    private static final long FLUSH_PERIOD = 100L;

    private final PhoenixShop plugin;
    private final PlayerShopsFile file = new PlayerShopsFile();
    private final Map<PlayerShop, String> saved = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Set<PlayerShop> unsaved = ConcurrentHashMap.newKeySet();
    private Task flushTask;
    private volatile Map<String, PlayerShop> bySign = new ConcurrentHashMap<>();
    private volatile Map<String, PlayerShop> byContainer = new ConcurrentHashMap<>();
    private volatile Map<String, List<PlayerShop>> byChunk = new ConcurrentHashMap<>();
    private volatile Map<String, List<PlayerShop>> byOwner = new ConcurrentHashMap<>();
    private volatile Set<PlayerShop> indexed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, Long> editNotices = new ConcurrentHashMap<>();
    private final Set<String> disabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> bans = ConcurrentHashMap.newKeySet();

    private PlayerShopStore store;
    private final Map<UUID, List<OwnerPayout>> payouts = new ConcurrentHashMap<>();

    private final List<Consumer<PlayerShop>> changeListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<PlayerShop>> removeListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<PlayerShop>> refreshListeners = new CopyOnWriteArrayList<>();

    private static final String FILE = "player-shops.yml";

    public PlayerShopsManager(PhoenixShop plugin) {
        this.plugin = plugin;
        file.setShops(new CopyOnWriteArrayList<>());
    }

    public static boolean isSupported(Block sign) {
        Material material = sign.getType();
        String name = material.name();
        // Every shulker box color ends in SHULKER_BOX, so one suffix check covers all of them.
        return material == Material.CHEST || material == Material.TRAPPED_CHEST
                || material == Material.BARREL || name.endsWith("SHULKER_BOX");
    }

    /**
     * @return whether an Ender Chest sits on the block. Its stock is the owner's personal ender
     * chest inventory rather than a block inventory.
     */
    public static boolean isEnderChest(Block block) {
        return block != null && block.getType() == Material.ENDER_CHEST;
    }

    /**
     * @return whether the block keeps its stock somewhere the plugin can hold. Looking goes through
     * the loaded block state, so it is only right on the region thread that owns the block.
     */
    public static boolean holdsStock(Block block) {
        if (isEnderChest(block)) {
            return true;
        }
        return block != null && isSupported(block) && liveState(block) instanceof Container;
    }

    /**
     * @return the inventory a shop stocks from, or {@code null} while there is nowhere to take it
     * from. For a chest that is only settled on the chest's own region thread; for an ender chest
     * it is the owner's ender chest, available only while the owner is online.
     */
    public static Inventory stockOf(PlayerShop shop) {
        Block block = shop.getContainerBlock();
        if (isEnderChest(block)) {
            Player owner = Bukkit.getPlayer(shop.getOwnerId());
            return owner == null ? null : owner.getEnderChest();
        }
        BlockState state = block == null ? null : liveState(block);
        return state instanceof Container ? ((Container) state).getInventory() : null;
    }

    /**
     * Handle to {@code getState(boolean)}, or {@code null} on servers without it; those fall back to
     * the plain {@code getState()}.
     */
    private static final java.lang.invoke.MethodHandle LIVE_STATE = liveStateHandle();

    /** @return the block's state read without a snapshot where the server supports it. */
    public static org.bukkit.block.BlockState liveState(Block block) {
        if (LIVE_STATE == null) {
            return block.getState();
        }
        try {
            // Passing false asks for the state without a snapshot copy, which is cheaper; any
            // failure falls back to the snapshot getState().
            return (org.bukkit.block.BlockState) LIVE_STATE.invoke(block, false);
        } catch (Throwable t) {
            return block.getState();
        }
    }

    private static java.lang.invoke.MethodHandle liveStateHandle() {
        try {
            return java.lang.invoke.MethodHandles.publicLookup().findVirtual(Block.class, "getState",
                    java.lang.invoke.MethodType.methodType(org.bukkit.block.BlockState.class, boolean.class));
        } catch (ReflectiveOperationException legacy) {
            // Servers whose Block has no getState(boolean) get null here, and liveState falls back
            // to getState().
            return null;
        }
    }

    /**
     * @return whether the current thread may touch the shop's stock. A chest belongs to the region
     * that owns the block; an ender chest also needs the region the owner stands in while the owner
     * is online.
     */
    public boolean ownsStock(PlayerShop shop) {
        org.bukkit.Location container = shop.isAdmin() || shop.getContainer().isEmpty() ? null
                : com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil
                .unserialize(shop.getContainer());
        if (container == null || container.getWorld() == null) {
            // Admin shops, shops with no container and containers in an unloaded world touch no
            // region stock, so any thread may proceed.
            return true;
        }
        if (!plugin.getScheduler().isOwnedByCurrentThread(container)) {
            return false;
        }
        if (!isEnderChest(container.getBlock())) {
            return true;
        }
        Player owner = Bukkit.getPlayer(shop.getOwnerId());
        // The inventory is the owner's, so the chest's region is only part of it.
        return owner == null || plugin.getScheduler().isOwnedByCurrentThread(owner);
    }

    /**
     * Refreshes the signs of an owner's ender chest shops whose chest sits in a loaded chunk, on the
     * chest's region thread. Unloaded chunks are skipped, never loaded.
     */
    public void refreshEnderChests(UUID owner) {
        for (PlayerShop shop : getOf(owner)) {
            org.bukkit.Location container = shop.getContainer().isEmpty() ? null
                    : com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil
                    .unserialize(shop.getContainer());
            if (container == null || container.getWorld() == null
                    || !container.getWorld().isChunkLoaded(container.getBlockX() >> 4,
                    container.getBlockZ() >> 4)) {
                continue;
            }
            plugin.getScheduler().execute(container, () -> {
                // Checked again on the region thread because the shop may have been deleted or
                // moved between scheduling and running.
                if (contains(shop) && isEnderChest(shop.getContainerBlock())) {
                    refreshSign(shop);
                }
            });
        }
    }

    /** @return whether player shops are enabled; the flag is not consulted. */
    public boolean isEnabled(boolean administration) {
        return plugin.getChestShopSettings().isPlayerShopsEnabled();
    }

    /**
     * @return whether the configured price limits allow offering the item for the given total.
     */
    public boolean allowsPrice(PlayerShop shop, double total) {
        if (shop.paysInItems() || total <= 0) {
            return true; // free and barter shops never touch a price limit
        }

        Currency currency = plugin.getCurrencies().get(shop.getCurrency());
        // Only the "money" currency is held to price limits; an unknown currency id falls through
        // and is checked.
        if (currency != null && !"money".equals(currency.getIdentifier())) {
            return true;
        }

        Map<String, PlayerShopPriceLimit> limits = plugin.getChestShopSettings().getPlayerShopPriceLimits();
        String type = shop.unit().getType().name();
        PlayerShopPriceLimit limit = null;
        // Matches the item type name without regard to case; if several keys match, the last one
        // iterated wins.
        for (Map.Entry<String, PlayerShopPriceLimit> entry : limits.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(type)) {
                limit = entry.getValue();
            }
        }
        if (limit == null) {
            limit = limits.get("default");
        }
        if (limit == null) {
            return true;
        }

        // The limit is checked per traded item: a total of 64 for 16 items checks 4. Math.max
        // avoids dividing by a trade amount of 0.
        return limit.allows(total / Math.max(1, shop.getTradeAmount()));
    }

    /** @return the currencies a player shop may charge in, in the configured order. */
    public List<String> playerCurrencies() {
        List<String> currencies = new ArrayList<>();
        // The Lite edition prices in the primary currency only; the setting is ignored outright.
        List<String> allowed = plugin.isLite()
                ? java.util.Collections.singletonList("money")
                : plugin.getChestShopSettings().getPlayerShopCurrencies();

        for (String identifier : allowed) {
            Currency currency = plugin.getCurrencies().get(identifier);
            if (currency != null && currency.getProvider().isAvailable() && !currencies.contains(currency.getIdentifier())) {
                currencies.add(currency.getIdentifier());
            }
        }
        return currencies;
    }

    /**
     * @return whether the player counts as staff of the shop.
     */
    public boolean isStaff(Player player, PlayerShop shop) {
        return shop.isStaff(player);
    }

    /* ---------- owner preferences ---------- */

    public boolean notifies(UUID owner, PlayerShopNotification notification) {
        return !disabled.contains(owner + ":" + notification.key());
    }

    public void setNotifies(UUID owner, PlayerShopNotification notification, boolean enabled) {
        setNotifies(owner.toString(), notification, enabled);
    }

    /** Silences every notification for the owner. */
    public void silence(UUID owner) {
        for (PlayerShopNotification notification : PlayerShopNotification.values()) {
            setNotifies(owner.toString(), notification, false);
        }
    }

    /** Records the owner's choice for one notification, writing it through only when it changed. */
    private void setNotifies(String owner, PlayerShopNotification notification, boolean enabled) {
        String key = owner + ":" + notification.key();
        // Returns early when the set already held that state, so the store sees only real changes.
        // remove returns true when the key was present and add returns true when it was absent.
        if (enabled ? !disabled.remove(key) : !disabled.add(key)) {
            return;
        }
        if (store != null) {
            store.setDisabled(owner, notification.key(), !enabled);
        }
    }

    /** Turns the old mute list into per-notification disables and clears each mute. */
    private void silenceLegacy(List<String> muted) {
        for (String owner : muted) {
            for (PlayerShopNotification notification : PlayerShopNotification.values()) {
                setNotifies(owner, notification, false);
            }
            // Each legacy mute is cleared after being converted, so it is not converted again on
            // the next load.
            store.setMuted(owner, false);
        }
    }

    /** @return the configured player shop limit, held under the edition's cap on Lite. */
    public int defaultLimit() {
        int configured = plugin.getChestShopSettings().getPlayerShopLimit();
        if (!plugin.isLite()) {
            return configured;
        }

        // A non-positive configured limit falls back to the edition's cap.
        int edition = Limits.playerShops(plugin.getEdition());
        return configured > 0 ? Math.min(configured, edition) : edition;
    }

    /**
     * @return the most player shops a player may run: their limit permission, or the server default
     * without one, held under the edition's cap. Zero stands for no limit where there is no cap.
     */
    public int limitOf(Player player) {
        int configured = grantedLimit(player);
        int edition = Limits.playerShops(plugin.getEdition());
        // Integer.MAX_VALUE marks an edition with no cap, so the granted value is returned as it
        // is, 0 included.
        if (edition == Integer.MAX_VALUE) {
            return configured;
        }

        // An unlimited grant still stops at the cap.
        return configured > 0 ? Math.min(configured, edition) : edition;
    }

    private static final String LIMIT_PREFIX = Permissions.SIGN_SHOP_LIMIT.getPermission() + ".";

    private int grantedLimit(Player player) {
        if (player.hasPermission(LIMIT_PREFIX + "unlimited")) {
            return 0;
        }

        // The highest numeric limit node the player holds wins.
        int best = -1;
        for (org.bukkit.permissions.PermissionAttachmentInfo grant : player.getEffectivePermissions()) {
            String permission = grant.getPermission().toLowerCase(java.util.Locale.ENGLISH);
            if (!grant.getValue() || !permission.startsWith(LIMIT_PREFIX)) {
                continue;
            }
            try {
                // For example, a node ending ".25" yields 25; "unlimited" was handled above and
                // other suffixes throw and are skipped.
                best = Math.max(best, Integer.parseInt(permission.substring(LIMIT_PREFIX.length())));
            } catch (NumberFormatException malformed) {
                // A node that is neither a number nor "unlimited" names no limit; ignore it
            }
        }

        // -1 means no numeric node was found; a granted node of 0 counts and is returned as 0,
        // which callers read as no limit.
        return best >= 0 ? best : defaultLimit();
    }

    /* ---------- lifecycle ---------- */

    /** Removes a shop and returns the paid currency to its owner, when allowed. */
    public void remove(PlayerShop shop) {
        delete(shop);

        if (shop.getPaid() <= 0 || !plugin.getChestShopSettings().isPlayerShopRefund()) {
            return;
        }

        Currency currency = plugin.getCurrencies().get("money");
        if (currency == null || !currency.getProvider().isAvailable()) {
            return;
        }
        currency.getProvider().give(Bukkit.getOfflinePlayer(shop.getOwnerId()), shop.getPaid());

        Player owner = Bukkit.getPlayer(shop.getOwnerId());
        if (owner != null) {
            owner.sendMessage(Translations.t("player-shops.refunded",
                    "%price%", currency.getProvider().format(shop.getPaid())));
        }
    }

    /**
     * Queues earnings for the owner, to be delivered by {@link #payOut}.
     */
    public void owe(PlayerShop shop, Currency currency, double amount) {
        if (amount <= 0) {
            return;
        }
        OwnerPayout payout = new OwnerPayout(UUID.randomUUID().toString(), shop.getOwnerId(),
                currency.getIdentifier(), amount, shop.getId());
        payouts.computeIfAbsent(payout.getOwner(), key -> new CopyOnWriteArrayList<>()).add(payout);
        if (store != null) {
            store.addPayout(payout);
        }
    }

    /** Delivers a player's queued earnings, keeping whatever a failed payout leaves behind. */
    public void payOut(Player owner) {
        List<OwnerPayout> pending = payouts.get(owner.getUniqueId());
        if (pending == null || pending.isEmpty()) {
            return;
        }

        Map<String, Double> delivered = new LinkedHashMap<>();
        for (OwnerPayout payout : pending) {
            Currency currency = plugin.getCurrencies().get(payout.getCurrency());
            // Payouts are skipped, not dropped, while the owner is offline or the currency cannot
            // pay; they stay queued for a later call.
            if (!owner.isOnline() || currency == null || !currency.getProvider().isAvailable()) {
                continue;
            }
            // Only a payout still in the queue is paid, so each is paid once. A delivery that
            // throws goes back into the queue.
            if (!pending.remove(payout)) {
                continue;
            }
            try {
                currency.getProvider().give(owner, payout.getAmount());
            } catch (RuntimeException failure) {
                // Re-added to the list the loop is iterating; CopyOnWriteArrayList iterates a
                // snapshot, so the payout is not retried in this same pass.
                pending.add(payout);
                plugin.getLogger().error("Could not pay " + owner.getName() + " " + payout.getAmount()
                        + " " + payout.getCurrency() + " from chest shop " + payout.getShop()
                        + "; it stays queued for their next join.", failure);
                continue;
            }
            if (store != null) {
                store.removePayout(payout.getId());
            }
            // Totals are summed per currency so the owner gets one message per currency;
            // LinkedHashMap keeps the order of first delivery.
            delivered.merge(currency.getIdentifier(), payout.getAmount(), Double::sum);
        }
        if (pending.isEmpty()) {
            // Two-argument remove only drops the mapping if it is still this list, so a list that
            // owe() replaced or refilled meanwhile is kept.
            payouts.remove(owner.getUniqueId(), pending);
        }

        for (Map.Entry<String, Double> entry : delivered.entrySet()) {
            Currency currency = plugin.getCurrencies().get(entry.getKey());
            owner.sendMessage(Translations.t("player-shops.payout-delivered",
                    "%price%", PlayerShop.format(currency, entry.getValue())));
        }
    }

    public void load() throws Exception {
        store = new PlayerShopStore(plugin, plugin.getTransactionStore().getProvider());
        store.open();

        Map<PlayerShop, String> shops = store.loadShops();
        file.getShops().addAll(shops.keySet());
        for (String[] entry : store.loadDisabled()) {
            disabled.add(entry[0] + ":" + entry[1]);
        }
        silenceLegacy(store.loadMuted());
        for (String uuid : store.loadBans()) {
            try {
                bans.add(UUID.fromString(uuid));
            } catch (IllegalArgumentException invalid) {
                plugin.getLogger().warn("Skipped chest shop ban " + uuid + ": not a player id.");
            }
        }
        for (OwnerPayout payout : store.loadPayouts()) {
            payouts.computeIfAbsent(payout.getOwner(), key -> new CopyOnWriteArrayList<>()).add(payout);
        }

        importFile();

        // Settled before indexing, so a skipped shop ends up in no index
        skipOverLimit();

        // Remembers the saved content of the shops loaded untouched, so a save after a small edit
        // rewrites only that shop's row instead of the table.
        for (PlayerShop shop : file.getShops()) {
            String content = shops.get(shop);
            saved.put(shop, content == null ? PlayerShopStore.write(shop) : content);
        }

        index();
        assignCodes();

        // Writes every indexed shop whose content now differs from its saved text, for example
        // after a code was assigned.
        save();
        // FLUSH_PERIOD is in scheduler ticks; at 20 ticks a second, 100 ticks is a flush about
        // every 5 seconds.
        flushTask = plugin.getScheduler().scheduleSync(this::flush, FLUSH_PERIOD, FLUSH_PERIOD);
    }

    /** Writes back the shops queued by {@link #saveLater}. */
    private void flush() {
        // Iterates a copy because save(shop) also removes from unsaved; each shop is taken off
        // before its write, so a change queued during the write is caught on the next flush.
        for (PlayerShop shop : new ArrayList<>(unsaved)) {
            unsaved.remove(shop);
            save(shop);
        }
    }

    /** Marks a shop whose change no event needs to wait for, so the next flush writes it. */
    private void saveLater(PlayerShop shop) {
        // Before load opens the store there is nothing to flush into, so changes are not queued
        // then.
        if (store != null) {
            unsaved.add(shop);
        }
    }

    /** Gives every shop without one a code, older shops included the first time they run here. */
    private void assignCodes() {
        Set<String> taken = new HashSet<>();
        for (PlayerShop shop : file.getShops()) {
            if (!shop.getCode().isEmpty()) {
                // Lowercased for the check, while freeCode compares candidates as they are; the
                // prefix and digits are already lowercase.
                taken.add(shop.getCode().toLowerCase(Locale.ROOT));
            }
        }

        for (PlayerShop shop : file.getShops()) {
            if (shop.getCode().isEmpty()) {
                shop.setCode(freeCode(taken));
            }
        }
    }

    /**
     * @return a code not yet in {@code taken}, which it is added to. Codes start at four digits and
     * grow by one digit whenever 50 random tries all collide.
     */
    private static String freeCode(Set<String> taken) {
        int low = 1_000;
        int span = 9_000;
        while (true) {
            // With low 1000 and span 9000 the candidates are chestshop_1000 to chestshop_9999;
            // after 50 collisions the range becomes 10000 to 99999, and so on. A failed attempt
            // adds nothing to taken.
            for (int attempt = 0; attempt < 50; attempt++) {
                String candidate = CODE_PREFIX + (low
                        + ThreadLocalRandom.current().nextInt(span));
                if (taken.add(candidate)) {
                    return candidate;
                }
            }
            low *= 10;
            span *= 10;
        }
    }

    /**
     * Drops the shops an edition cannot keep loaded; such a shop stays in the database and exists
     * in no index.
     */
    private void skipOverLimit() {
        Edition edition = plugin.getEdition();
        List<PlayerShop> over = overLimit(file.getShops(), edition);
        if (over.isEmpty()) {
            return;
        }

        Set<PlayerShop> skipped = Collections.newSetFromMap(new IdentityHashMap<>());
        skipped.addAll(over);
        file.getShops().removeIf(skipped::contains);

        int shops = 0;
        for (PlayerShop shop : over) {
            if (shop.isAdmin()) {
                plugin.getLogger().warn("Not loading the admin chest shop " + shop.getId() + " at "
                        + shop.getSign() + ": the Lite edition holds "
                        + Limits.adminChestShops(edition) + " admin chest shops, Premium loads all of them."
                        + " It is still saved and was not changed.");
            } else {
                shops++;
            }
        }
        if (shops > 0) {
            plugin.getLogger().warn("Not loading " + shops + " player-owned chest shops: the Lite edition loads "
                    + Limits.loadedPlayerShops(edition) + " per player besides the ones a migration imported,"
                    + " Premium loads all of them. They are still saved and were not changed.");
        }
    }

    /**
     * Settles the over-limit shops in a list without touching it: admin shops are counted on their
     * own against {@link Limits#adminChestShops}; owner-loaded shops are counted per owner against
     * {@link Limits#loadedPlayerShops}, and imported shops exempt. A limit of
     * {@link Integer#MAX_VALUE} settles nothing.
     */
    static List<PlayerShop> overLimit(List<PlayerShop> shops, Edition edition) {
        int adminLimit = Limits.adminChestShops(edition);
        int ownerLimit = Limits.loadedPlayerShops(edition);
        List<PlayerShop> over = new ArrayList<>();
        Map<String, Integer> perOwner = new HashMap<>();
        int admin = 0;
        for (PlayerShop shop : shops) {
            if (shop.isAdmin()) {
                // Admin shops count in list order, so the first adminLimit of them load and every
                // later one is over.
                if (++admin > adminLimit) {
                    over.add(shop);
                }
            } else if (!shop.isImported()
                    && perOwner.merge(shop.getOwner(), 1, Integer::sum) > ownerLimit) {
                over.add(shop);
            }
        }
        return over;
    }

    /**
     * Imports the shops of a leftover player-shops.yml into an empty database under fresh ids, then
     * keeps the file under another name.
     */
    private void importFile() throws Exception {
        File legacy = new File(plugin.getDataFolder(), FILE);
        if (!legacy.isFile()) {
            return;
        }
        // Importing only into an empty shop list means a database that already has rows wins and
        // the file is left untouched.
        if (!file.getShops().isEmpty()) {
            // The database got written first; adding the file now would duplicate its shops.
            plugin.getLogger().warn(FILE + " was left alone: the database already holds player shops.");
            return;
        }

        PlayerShopsFile imported = new ConfigurationReader()
                .readConfiguration(YamlConfiguration.loadConfiguration(legacy), PlayerShopsFile.class);
        for (PlayerShop shop : imported.getShops()) {
            // Fresh ids keep imported shops from clashing with any id already stored.
            shop.setId(UUID.randomUUID().toString());
        }

        // Written to the database before the file is renamed, so a failed rename leaves the shops
        // stored rather than lost.
        store.saveNow(imported.getShops());
        silenceLegacy(imported.getMuted());
        file.getShops().addAll(imported.getShops());

        if (!legacy.renameTo(new File(plugin.getDataFolder(), FILE + ".migrated"))) {
            plugin.getLogger().warn("Could not rename " + FILE + "; delete it, or its shops will not be"
                    + " read again because the database already has them.");
        }

        plugin.getLogger().info("Moved " + imported.getShops().size() + " player shops from "
                + FILE + " into the database.");
    }

    /** @return whether the player is banned from player shops. */
    public boolean isBanned(UUID player) {
        return bans.contains(player);
    }

    /** Bans or lifts the player, writing the change through immediately. @return whether it changed. */
    public boolean setBanned(UUID player, boolean banned) {
        boolean changed = banned ? bans.add(player) : bans.remove(player);
        if (changed && store != null) {
            store.setBanned(player.toString(), banned);
        }
        return changed;
    }

    public void unload() {
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        flush();
        if (store != null) {
            store.close();
            store = null;
        }
        file.getShops().clear();
        disabled.clear();
        bans.clear();
        payouts.clear();
        saved.clear();
        bySign = new ConcurrentHashMap<>();
        byContainer = new ConcurrentHashMap<>();
        byChunk = new ConcurrentHashMap<>();
        byOwner = new ConcurrentHashMap<>();
        indexed = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /* ---------- listeners ---------- */

    public void onChange(Consumer<PlayerShop> listener) {
        changeListeners.add(listener);
    }

    public void onRemove(Consumer<PlayerShop> listener) {
        removeListeners.add(listener);
    }

    public void onRefresh(Consumer<PlayerShop> listener) {
        refreshListeners.add(listener);
    }

    public void clearListeners() {
        changeListeners.clear();
        removeListeners.clear();
        refreshListeners.clear();
    }

    /* ---------- accessors ---------- */

    public List<PlayerShop> all() {
        return Collections.unmodifiableList(file.getShops());
    }

    /** @return the admin shops running, counted against the edition's cap before one is opened. */
    public int adminCount() {
        int count = 0;
        for (PlayerShop shop : file.getShops()) {
            if (shop.isAdmin()) {
                count++;
            }
        }
        return count;
    }

    /** @return whether another admin shop would pass the edition's cap. */
    public boolean isAtAdminLimit() {
        return adminCount() >= Limits.adminChestShops(plugin.getEdition());
    }

    public PlayerShop getById(String id) {
        for (PlayerShop shop : file.getShops()) {
            if (shop.getId().equals(id)) {
                return shop;
            }
        }
        return null;
    }

    /** Saves a shop and announces the change to the change listeners. */
    public void changed(PlayerShop shop) {
        save(shop);
        for (Consumer<PlayerShop> listener : changeListeners) {
            listener.accept(shop);
        }
    }

    /** Adds a freshly created shop under its identifier, then saves it like any other change. */
    public void create(PlayerShop shop) {
        if (shop.getId().isEmpty()) {
            shop.setId(UUID.randomUUID().toString());
        }
        if (shop.getCode().isEmpty()) {
            Set<String> taken = new HashSet<>();
            for (PlayerShop other : file.getShops()) {
                // Every existing code counts as taken, empty ones included, which the chestshop_
                // prefix never produces.
                taken.add(other.getCode().toLowerCase(Locale.ROOT));
            }
            shop.setCode(freeCode(taken));
        }
        file.getShops().add(shop);
        // Indexed before changed so that save finds the new shop in the member set; otherwise
        // nothing would be written.
        index();
        changed(shop);

        // Announced once the shop is stored and indexed.
        org.bukkit.Location sign = locationOf(shop);
        Bukkit.getPluginManager().callEvent(new com.norsavo.phoenixshop.api.events
                .PlayerShopCreateEvent(shop.getOwnerId(), shop.getOwnerName(), sign, itemOf(shop),
                modeOf(shop), shop.getBuyPrice(), shop.getSellPrice(), shop.getCurrency()));
    }

    public void delete(PlayerShop shop) {
        file.getShops().remove(shop);
        saved.remove(shop);
        // Reindexed before the store delete and the listeners, so lookups during them no longer
        // find the shop.
        index();
        if (store != null) {
            store.delete(shop.getId());
        }
        for (Consumer<PlayerShop> listener : removeListeners) {
            listener.accept(shop);
        }

        // Closes any trade menu still open on the shop
        ChestShopTradeMenu.closeFor(plugin, shop);

        org.bukkit.Location sign = locationOf(shop);
        Bukkit.getPluginManager().callEvent(new com.norsavo.phoenixshop.api.events
                .PlayerShopRemoveEvent(shop.getOwnerId(), shop.getOwnerName(), sign, itemOf(shop),
                modeOf(shop), shop.getBuyPrice(), shop.getSellPrice(), shop.getCurrency()));
    }

    /** @return the location of the shop's sign block, or {@code null} without one. */
    private org.bukkit.Location locationOf(PlayerShop shop) {
        Block sign = shop.getSignBlock();
        return sign == null ? null : sign.getLocation();
    }

    /** @return the item the shop deals in, {@code null} when it builds to air. */
    private org.bukkit.inventory.ItemStack itemOf(PlayerShop shop) {
        org.bukkit.inventory.ItemStack item = shop.build();
        return item.getType() == Material.AIR ? null : item;
    }

    /** @return the name of the shop's mode, or {@code null} without one. */
    private String modeOf(PlayerShop shop) {
        return shop.getMode() == null ? null : shop.getMode().name();
    }

    public PlayerShop get(Block sign) {
        return bySign.get(LocationUtil.serialize(sign.getLocation()));
    }

    public boolean exists(Block block) {
        return get(block) != null;
    }

    /** @return the shop a block belongs to, through its sign or its container. */
    public PlayerShop getAt(Block block) {
        PlayerShop bound = get(block);
        return bound != null ? bound : getByContainer(block.getLocation());
    }

    /**
     * @return the shop whose container sits at the given location, found directly or through the
     * other half of a double chest.
     */
    public PlayerShop getByContainer(org.bukkit.Location location) {
        if (location == null || location.getWorld() == null || byContainer.isEmpty()) {
            return null;
        }

        PlayerShop direct = byContainer.get(LocationUtil.serialize(location));
        if (direct != null) {
            return direct;
        }

        // A double chest has two halves, and both open the same shop
        Block pair = pairOf(location.getBlock());
        return pair == null ? null
                : byContainer.get(LocationUtil.serialize(pair.getLocation()));
    }

    public List<PlayerShop> getOf(UUID owner) {
        List<PlayerShop> indexed = byOwner.get(owner.toString());
        return indexed == null ? new ArrayList<>() : new ArrayList<>(indexed);
    }

    /** @return whether this very instance is currently indexed. */
    public boolean contains(PlayerShop shop) {
        return indexed.contains(shop);
    }

    /** @return the shops whose sign or container lies in the given chunk. */
    public List<PlayerShop> inChunk(org.bukkit.Chunk chunk) {
        List<PlayerShop> indexed = byChunk.get(chunkKey(
                chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
        return indexed == null ? Collections.emptyList() : indexed;
    }

    private static String chunkKey(String world, int x, int z) {
        return world + ';' + x + ';' + z;
    }

    /** @return the chunk key of a serialized location {@code world;x;y;z}, or null. */
    private static String chunkKeyOf(String location) {
        if (location == null || location.isEmpty()) {
            return null;
        }
        String[] coords = location.split(";");
        if (coords.length < 4) {
            return null;
        }
        try {
            // Index 3 is z because the serialized form is world;x;y;z; the shift turns block
            // coordinates into chunk coordinates.
            return chunkKey(coords[0], Integer.parseInt(coords[1]) >> 4, Integer.parseInt(coords[3]) >> 4);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /* ---------- persistence ---------- */

    public void save() {
        for (PlayerShop shop : file.getShops()) {
            save(shop);
        }
    }

    /**
     * Writes one indexed shop when its content changed since the last save, and nothing when it
     * did not.
     */
    public void save(PlayerShop shop) {
        // A shop not in the index, such as one skipped over the edition limit or already deleted,
        // is never written here, so it cannot come back through a save.
        if (store == null || !contains(shop)) {
            return;
        }

        // Saved now, so a pending flush has nothing left to write for it.
        unsaved.remove(shop);

        String content = PlayerShopStore.write(shop);
        // put returns the previous content, so one call both records the new content and compares;
        // the store is written only when the serialized row differs.
        if (content.equals(saved.put(shop, content))) {
            return; // nothing the store keeps has changed
        }
        store.save(shop.getId(), content);
    }

    /* ---------- sign rendering ---------- */

    /**
     * Rewrites the sign when its price can be shown, then records the stock and tells the refresh
     * listeners.
     */
    public void refreshSign(PlayerShop shop) {
        Block block = shop.getSignBlock();
        Currency currency = plugin.getCurrencies().get(shop.getCurrency());
        boolean priced = shop.paysInItems()
                || (currency != null && currency.getProvider().isAvailable());

        if (priced && block != null && block.getState() instanceof Sign) {
            new SignText(shop, currency).apply(block);
        }
        // Recorded whether or not the sign was rewritten.
        remember(shop);

        for (Consumer<PlayerShop> listener : refreshListeners) {
            listener.accept(shop);
        }
    }

    /**
     * Tells an owner right away when they are online, otherwise keeps the lines as notices for
     * later, at most {@link #MAX_NOTICES} of the newest. Admin shops notify nobody.
     */
    public void notifyOwner(PlayerShop shop, String[] message) {
        if (shop.isAdmin()) {
            return;
        }
        Player owner = Bukkit.getPlayer(shop.getOwnerId());
        if (owner != null) {
            owner.sendMessage(message);
            return;
        }

        java.util.List<String> notices = shop.getNotices();
        for (String line : message) {
            notices.add(line);
        }
        // Removes oldest first; with 18 notices and 4 new lines, the two oldest go, leaving 20.
        while (notices.size() > MAX_NOTICES) {
            notices.remove(0);
        }
        save(shop);
    }

    /**
     * Tells an owner somebody else changed their shop in the editor. Each editor is announced at
     * most once per {@link #EDIT_NOTICE_MILLIS} for a shop.
     */
    public void editedBy(Player editor, PlayerShop shop) {
        if (shop.isAdmin() || shop.isOwner(editor)) {
            return;
        }

        long now = System.currentTimeMillis();
        String key = editor.getUniqueId() + ":" + shop.getId();
        Long last = editNotices.get(key);
        // Per editor and shop; an edit 30 seconds after a notice is silent, and one 61 seconds
        // after notifies again. The map grows with every editor and shop pair.
        if (last != null && now - last < EDIT_NOTICE_MILLIS) {
            return;
        }
        editNotices.put(key, now);

        notifyOwner(shop, Translations.t("player-shops.edit.changed-in-editor",
                "%player%", editor.getName(),
                "%shop%", shop.hasName() ? shop.getName() : shop.getItemName()));
    }

    /** Records the stock and the free room of the shop's container, queuing a save when they changed. */
    private void remember(PlayerShop shop) {
        org.bukkit.inventory.ItemStack unit = shop.unit();
        // Admin shops and shops with no item record no stock, and neither do ender chest shops
        // while the owner is offline.
        Inventory inventory = shop.isAdmin() || unit.getType() == Material.AIR ? null : stockOf(shop);
        if (inventory == null) {
            return;
        }

        org.bukkit.inventory.ItemStack[] contents = inventory.getContents();
        int stock = PlayerShopTransactions.count(contents, com.norsavo.phoenixshop.playershops.ItemMatch.of(unit));
        int room = PlayerShopTransactions.room(contents, unit);
        if (stock != shop.getKnownStock() || room != shop.getKnownRoom()) {
            shop.setKnownStock(stock);
            shop.setKnownRoom(room);
            saveLater(shop);
        }
    }

    /**
     * @return the player-owned shops whose owner is offline and last played before {@code days}
     * ago. An owner without a known last play, or whose id is no player id, does not count.
     */
    public static List<PlayerShop> inactive(List<PlayerShop> shops, int days) {
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);

        // Keyed per owner, so a player with ten shops is asked once, not ten times.
        Map<String, Boolean> away = new HashMap<>();
        List<PlayerShop> found = new ArrayList<>();
        for (PlayerShop shop : shops) {
            if (shop.isAdmin()) {
                continue;
            }
            if (away.computeIfAbsent(shop.getOwner(), uuid -> isInactive(uuid, cutoff))) {
                found.add(shop);
            }
        }
        return found;
    }

    private static boolean isInactive(String uuid, long cutoff) {
        UUID id;
        try {
            id = UUID.fromString(uuid);
        } catch (IllegalArgumentException malformed) {
            return false; // an owner that is no player id cannot be aged
        }

        OfflinePlayer owner = Bukkit.getOfflinePlayer(id);
        if (owner.isOnline()) {
            return false;
        }

        long last = owner.getLastPlayed();
        // Unknown is not absent: a datum the server has not kept is no reason to take a shop.
        return last > 0 && last < cutoff;
    }

    /** Deletes the shops and clears their signs, skipping admin shops. @return how many were deleted. */
    public int purge(List<PlayerShop> shops) {
        return discard(shops, false);
    }

    /**
     * Deletes the shops, admin shops only when asked, and clears each shop's sign block unless
     * another shop uses it. @return how many were deleted.
     */
    public int discard(List<PlayerShop> shops, boolean includeAdmin) {
        int discarded = 0;
        for (PlayerShop shop : shops) {
            if (shop.isAdmin() && !includeAdmin) {
                continue;
            }
            // Skips instances no longer indexed, so deleting twice is not counted and delete
            // events do not fire twice.
            if (!contains(shop)) {
                continue; // already gone
            }

            // Read before delete so the sign is known even once the shop is gone.
            org.bukkit.Location located = signLocation(shop);
            delete(shop);
            discarded++;

            if (located == null) {
                continue; // no sign block to clear
            }
            // Cleared on the sign's own region thread, unless another shop took the sign meanwhile.
            plugin.getScheduler().execute(located, () -> {
                Block block = located.getBlock();
                // get(block) reads the rebuilt index, so a sign a new shop has claimed since is
                // kept.
                if (block.getState() instanceof org.bukkit.block.Sign && get(block) == null) {
                    block.setType(Material.AIR);
                }
            });
        }
        return discarded;
    }

    /** @return the shop's anchor sign, or {@code null} while it is loose or its world gone. */
    private static org.bukkit.Location signLocation(PlayerShop shop) {
        if (shop.getSign() == null || shop.getSign().isEmpty()) {
            return null;
        }
        org.bukkit.Location location = LocationUtil.unserialize(shop.getSign());
        return location == null || location.getWorld() == null ? null : location;
    }

    /**
     * Hands a shop to another player, dropping the new owner from its staff and clearing its
     * messages and alerts.
     */
    public void transfer(PlayerShop shop, UUID newOwner, String name) {
        shop.setOwner(newOwner.toString());
        shop.setOwnerName(name);
        // The new owner would otherwise sit on their own shop's staff list.
        shop.getStaff().remove(newOwner.toString());
        shop.getMessages().clear();
        shop.getAlerts().clear();

        // Reindexed before saving because save only writes shops that are indexed, and byOwner
        // must list the shop under its new owner.
        index();
        changed(shop);

        // Redrawn for the new owner on the sign's region thread.
        org.bukkit.Location sign = signLocation(shop);
        if (sign != null) {
            plugin.getScheduler().execute(sign, () -> refreshSign(shop));
        }
    }

    /* ---------- indexing ---------- */

    /** Rebuilds every lookup index from the shop list. */
    public void reindex() {
        index();
    }

    /**
     * Builds fresh maps and swaps each field in whole, so readers on other threads see either the
     * old index or the new one, never a half-built map; synchronized so two rebuilds cannot
     * interleave their swaps.
     */
    private synchronized void index() {
        Map<String, PlayerShop> signs = new ConcurrentHashMap<>();
        Map<String, PlayerShop> containers = new ConcurrentHashMap<>();
        Map<String, List<PlayerShop>> chunks = new ConcurrentHashMap<>();
        Map<String, List<PlayerShop>> owners = new ConcurrentHashMap<>();
        Set<PlayerShop> members = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PlayerShop shop : file.getShops()) {
            if (!shop.getSign().isEmpty()) {
                // A later shop with the same sign key replaces an earlier one in this map, while
                // both stay in the shop list and in the member set.
                signs.put(shop.getSign(), shop);
            }
            if (!shop.getContainer().isEmpty()) {
                containers.put(shop.getContainer(), shop);
            }
            // Registered under the chunks of both the sign and the container.
            addTo(chunks, chunkKeyOf(shop.getSign()), shop);
            addTo(chunks, chunkKeyOf(shop.getContainer()), shop);
            addTo(owners, shop.getOwner(), shop);
            // Identity membership: save and contains act only on the exact instances listed here,
            // so an equal copy of a shop counts as not indexed.
            members.add(shop);
        }

        // The five fields are assigned one after another, so a reader can briefly see a new sign
        // index next to the old container index; each map on its own is always complete.
        bySign = signs;
        byContainer = containers;
        byChunk = chunks;
        byOwner = owners;
        indexed = members;
    }

    /** Registers the shop under its chunk key, once even when both its anchors share the chunk. */
    private static void addTo(Map<String, List<PlayerShop>> index, String key, PlayerShop shop) {
        if (key == null) {
            return;
        }
        // The lists are plain ArrayLists, filled only inside index before the map is published.
        List<PlayerShop> group = index.computeIfAbsent(key, k -> new ArrayList<>());
        if (!group.contains(shop)) {
            group.add(shop);
        }
    }

    /** @return the other half of a double chest, or {@code null} when the block stands alone. */
    public Block pairOf(Block chest) {
        if (chest.getType() != Material.CHEST && chest.getType() != Material.TRAPPED_CHEST) {
            return null;
        }
        BlockData data = chest.getBlockData();
        if (!(data instanceof org.bukkit.block.data.type.Chest)
                || ((org.bukkit.block.data.type.Chest) data).getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) {
            return null;
        }
        org.bukkit.block.data.type.Chest chestData = (org.bukkit.block.data.type.Chest) data;
        BlockFace facing = chestData.getFacing();
        // A LEFT half's partner is clockwise of its facing, a RIGHT half's is the other way; for a
        // chest facing NORTH, a LEFT half pairs with the block to the EAST.
        BlockFace sideways = chestData.getType() == org.bukkit.block.data.type.Chest.Type.LEFT
                ? clockwise(facing) : clockwise(facing).getOppositeFace();
        return chest.getRelative(sideways);
    }

    private static BlockFace clockwise(BlockFace face) {
        switch (face) {
            case NORTH:
                return BlockFace.EAST;
            case EAST:
                return BlockFace.SOUTH;
            case SOUTH:
                return BlockFace.WEST;
            // Only horizontal faces reach here, since chest facing is always one; WEST and
            // anything else map to NORTH.
            default:
                return BlockFace.NORTH;
        }
    }
}
