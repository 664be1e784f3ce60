/*
 * Keeps the chest shops in memory, backed by a PlayerShopStore database, and answers lookups by
 * sign, container, chunk, owner and id. load() opens the store, reads shops, notification
 * opt-outs, bans and queued payouts, imports the legacy YAML file once, drops shops past the
 * edition limits, and then indexes, codes and saves the shops. The list in `file` is the source of
 * truth: index() rebuilds every lookup map from it and swaps them in, while add() extends the live
 * maps during an import. save() writes only shops whose serialized form changed, and a periodic
 * flush writes shops queued by saveLater(). unload() cancels the flush, writes what is pending,
 * closes the store and resets state.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Edition;
import com.norsavo.phoenixshop.Limits;
import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.api.events.PlayerShopCreateEvent;
import com.norsavo.phoenixshop.api.events.PlayerShopRemoveEvent;
import com.norsavo.phoenixshop.configurations.PlayerShopPriceLimit;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.menus.ChestShopTradeMenu;
import com.norsavo.phoenixshop.sdk.api.scheduler.Task;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class PlayerShopsManager {

    /**
     * Prefix of generated shop codes; freeCode appends a random number, so the first range gives
     * codes such as chestshop_4821.
     */
    private static final String CODE_PREFIX = "chestshop_";
    /**
     * Cap on offline notices kept per shop; notifyOwner drops the oldest lines beyond it.
     */
    private static final int MAX_NOTICES = 20;
    /**
     * editedBy sends at most one notice per editor and shop within this many milliseconds, one
     * minute.
     */
    private static final long EDIT_NOTICE_MILLIS = 60_000L;
    /**
     * Once editNotices grows past this size, prune drops expired entries and clears the rest if
     * still too many.
     */
    private static final int MAX_EDIT_NOTICES = 2_000;
    /**
     * Used as both the first delay and the repeat period of the flush task.
     */
    private static final long FLUSH_PERIOD = 100L;
    /**
     * Keys are "editorUuid:shopId"; values are the millisecond time of the last edit notice sent
     * for that pair.
     */
    private final Map<String, Long> editNotices = new ConcurrentHashMap<>();
    private static final String FILE = "player-shops.yml";
    /**
     * Nodes made of this prefix plus a number grant a shop limit; this prefix plus "unlimited"
     * yields 0 from grantedLimit.
     */
    private static final String LIMIT_PREFIX = Permissions.SIGN_SHOP_LIMIT.getPermission() + ".";
    /**
     * Handle to Block.getState(boolean) when the server API has it, otherwise null; resolved once
     * when the class loads.
     */
    private static final MethodHandle LIVE_STATE = liveStateHandle();

    private final PhoenixShop plugin;
    /**
     * The constructor gives this a CopyOnWriteArrayList, so scans such as getById can run while
     * shops are added or removed.
     */
    private final PlayerShopsFile file = new PlayerShopsFile();
    /**
     * Last serialized form written for each shop, keyed by identity; save() compares against it
     * and skips writes that would not change the row.
     */
    private final Map<PlayerShop, String> saved = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Null before load() and after unload(); every method that persists checks for null and then
     * changes only memory.
     */
    private PlayerShopStore store;
    /**
     * The index fields are volatile so index() can publish newly built maps by plain assignment.
     */
    private volatile Map<String, PlayerShop> bySign = new ConcurrentHashMap<>();
    private volatile Map<String, PlayerShop> byContainer = new ConcurrentHashMap<>();
    /**
     * Keys have the form "world;chunkX;chunkZ", where chunk coordinates are block coordinates
     * shifted right by 4.
     */
    private volatile Map<String, List<PlayerShop>> byChunk = new ConcurrentHashMap<>();
    private volatile Map<String, List<PlayerShop>> byOwner = new ConcurrentHashMap<>();
    /**
     * Checked by get and getByContainer before any map lookup, returning null early for positions
     * it reports cannot hold a shop.
     */
    private volatile ShopChunks shopChunks = ShopChunks.empty();

    /**
     * Backs contains(); save() skips shops missing here, so a deleted shop is not written back.
     */
    private volatile Set<PlayerShop> indexed = ConcurrentHashMap.newKeySet();

    /**
     * Nesting depth of importing() calls, changed only while holding the lock on this.
     */
    private int imports;

    // Codes already taken while an import is running; null otherwise.
    private Set<String> importCodes;

    /**
     * Shops whose remembered stock changed; the periodic flush writes them.
     */
    private final Set<PlayerShop> unsaved = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Task flushTask;

    /**
     * Entries "ownerUuid:notificationKey" for notifications an owner turned off; a missing entry
     * means the notification is on.
     */
    private final Set<String> disabled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> bans = ConcurrentHashMap.newKeySet();
    /**
     * Money owed to each payee, kept until payOut can deliver it; each entry also has a store row.
     */
    private final Map<UUID, List<OwnerPayout>> payouts = new ConcurrentHashMap<>();

    private final List<Consumer<PlayerShop>> changeListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<PlayerShop>> removeListeners = new CopyOnWriteArrayList<>();

    private final List<Consumer<PlayerShop>> refreshListeners = new CopyOnWriteArrayList<>();

    public PlayerShopsManager(PhoenixShop plugin) {
        this.plugin = plugin;
        file.setShops(new CopyOnWriteArrayList<>());
    }

    /**
     * True for chests, trapped chests, barrels and any material whose name ends in SHULKER_BOX,
     * which covers the colored shulker boxes.
     */
    public static boolean isSupported(org.bukkit.block.Block block) {
        String type = block.getType().name();
        return block.getType() == Material.CHEST
                || block.getType() == Material.TRAPPED_CHEST
                || block.getType() == Material.BARREL
                || type.endsWith("SHULKER_BOX");
    }

    public static boolean isEnderChest(org.bukkit.block.Block block) {
        return block != null && block.getType() == Material.ENDER_CHEST;
    }

    /**
     * Ender chests qualify without a state check, since their stock is the owner's ender
     * inventory; other blocks must be supported and expose a Container state.
     */
    public static boolean holdsStock(org.bukkit.block.Block block) {
        return isEnderChest(block)
                || block != null && isSupported(block) && liveState(block) instanceof Container;
    }

    /**
     * For an ender chest this is the owner's ender inventory, or null while the owner is offline;
     * otherwise the container's inventory from liveState, or null for a missing or non-container
     * block.
     */
    public static org.bukkit.inventory.Inventory stockOf(PlayerShop shop) {
        org.bukkit.block.Block block = shop.getContainerBlock();
        if (isEnderChest(block)) {
            org.bukkit.entity.Player owner = Bukkit.getPlayer(shop.getOwnerId());
            return owner == null ? null : owner.getEnderChest();
        }
        org.bukkit.block.BlockState state = block == null ? null : liveState(block);
        return state instanceof Container ? ((Container) state).getInventory() : null;
    }

    // Uses getState(false) where the server has it, falling back to a snapshot.
    public static org.bukkit.block.BlockState liveState(org.bukkit.block.Block block) {
        // Without the handle every call takes a snapshot through getState().
        if (LIVE_STATE == null) {
            return block.getState();
        }
        // Any throwable from the handle, including a failed cast of its result, is answered with a
        // snapshot instead.
        try {
            return (org.bukkit.block.BlockState) LIVE_STATE.invoke(block, false);
        } catch (Throwable ignored) {
            return block.getState();
        }
    }

    /**
     * The public lookup finds getState(boolean) only when it is public; a missing method gives a
     * ReflectiveOperationException and thus null.
     */
    private static MethodHandle liveStateHandle() {
        try {
            return MethodHandles.publicLookup().findVirtual(org.bukkit.block.Block.class, "getState",
                    MethodType.methodType(org.bukkit.block.BlockState.class, boolean.class));
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Answers whether the current thread may touch the shop's stock. Admin shops, shops with no
     * container and containers in an unloaded world answer true; otherwise the container's
     * location must be owned by this thread, and for an ender chest also the owner's entity while
     * they are online.
     */
    public boolean ownsStock(PlayerShop shop) {
        org.bukkit.Location container = shop.isAdmin() || shop.getContainer().isEmpty() ? null : LocationUtil.unserialize(shop.getContainer());
        if (container == null || container.getWorld() == null) {
            return true;
        }
        if (!plugin.getScheduler().isOwnedByCurrentThread(container)) {
            return false;
        }
        if (!isEnderChest(container.getBlock())) {
            return true;
        }
        org.bukkit.entity.Player owner = Bukkit.getPlayer(shop.getOwnerId());
        return owner == null || plugin.getScheduler().isOwnedByCurrentThread(owner);
    }

    /**
     * Only shops whose container chunk is loaded are refreshed; the task runs on the container's
     * location and checks again that the shop is still registered and still an ender chest, since
     * either can change before it runs.
     */
    public void refreshEnderChests(UUID owner) {
        for (PlayerShop shop : getOf(owner)) {
            org.bukkit.Location location = shop.getContainer().isEmpty() ? null : LocationUtil.unserialize(shop.getContainer());
            if (location == null || location.getWorld() == null
                    || !location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                continue;
            }
            plugin.getScheduler().execute(location, () -> {
                if (contains(shop) && isEnderChest(shop.getContainerBlock())) {
                    refreshSign(shop);
                }
            });
        }
    }

    /**
     * Returns only the global player-shops setting.
     */
    public boolean isEnabled(boolean admin) {
        return plugin.getChestShopSettings().isPlayerShopsEnabled();
    }

    /**
     * Item payments, prices of zero or less and currencies other than "money" always pass.
     * Otherwise the limit is found by material name, ignoring case, then under "default", and none
     * means allowed. The check is per unit: price 64 with trade amount 16 tests 4.0, and a trade
     * amount of 0 divides by 1.
     */
    public boolean allowsPrice(PlayerShop shop, double price) {
        if (shop.paysInItems() || price <= 0) {
            return true;
        }
        Currency currency = plugin.getCurrencies().get(shop.getCurrency());
        if (currency != null && !"money".equals(currency.getIdentifier())) {
            return true;
        }
        Map<String, PlayerShopPriceLimit> limits = plugin.getChestShopSettings().getPlayerShopPriceLimits();
        String type = shop.unit().getType().name();
        PlayerShopPriceLimit limit = null;
        // When several keys differ only in case, the last one met wins.
        for (Map.Entry<String, PlayerShopPriceLimit> entry : limits.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(type)) {
                limit = entry.getValue();
            }
        }
        if (limit == null) {
            limit = limits.get("default");
        }
        return limit == null || limit.allows(price / Math.max(1, shop.getTradeAmount()));
    }

    /**
     * Lite always offers only money. Each configured identifier is kept when its currency exists
     * and its provider is available, once per identifier, in configured order.
     */
    public List<String> playerCurrencies() {
        List<String> allowed = new ArrayList<>();
        List<String> configured = plugin.isLite()
                ? Collections.singletonList("money")
                : plugin.getChestShopSettings().getPlayerShopCurrencies();
        for (String identifier : configured) {
            Currency currency = plugin.getCurrencies().get(identifier);
            if (currency != null && currency.getProvider().isAvailable()
                    && !allowed.contains(currency.getIdentifier())) {
                allowed.add(currency.getIdentifier());
            }
        }
        return allowed;
    }

    public boolean isStaff(org.bukkit.entity.Player player, PlayerShop shop) {
        return shop.isStaff(player);
    }

    public boolean notifies(UUID owner, PlayerShopNotification type) {
        // An owner hears every notification until an entry for it is added to disabled.
        return !disabled.contains(owner + ":" + type.key());
    }

    public void setNotifies(UUID owner, PlayerShopNotification type, boolean enabled) {
        setNotifies(owner.toString(), type, enabled);
    }

    public void silence(UUID owner) {
        for (PlayerShopNotification type : PlayerShopNotification.values()) {
            setNotifies(owner.toString(), type, false);
        }
    }

    private void setNotifies(String owner, PlayerShopNotification type, boolean enabled) {
        String entry = owner + ":" + type.key();
        // True when nothing changed, that is, the entry was already absent or already present;
        // only a real change reaches the store.
        if (enabled ? !disabled.remove(entry) : !disabled.add(entry)) {
            return;
        }
        if (store != null) {
            store.setDisabled(owner, type.key(), !enabled);
        }
    }

    // Turns the old all-or-nothing mute into per-notification settings.
    private void silenceLegacy(List<String> owners) {
        // Needs an open store; it runs from load() and from importFile(), both after the store is
        // opened.
        for (String owner : owners) {
            for (PlayerShopNotification type : PlayerShopNotification.values()) {
                setNotifies(owner, type, false);
            }
            // Clearing the legacy flag keeps this owner from being converted again on the next
            // load.
            store.setMuted(owner, false);
        }
    }

    /**
     * The full edition returns the configured value as is. Lite clamps it to the edition cap, and
     * a value of 0 or less becomes the cap: configured 10 with cap 5 gives 5, configured 0 gives
     * 5.
     */
    public int defaultLimit() {
        int configured = plugin.getChestShopSettings().getPlayerShopLimit();
        if (!plugin.isLite()) {
            return configured;
        }
        int cap = Limits.playerShops(plugin.getEdition());
        return configured > 0 ? Math.min(configured, cap) : cap;
    }

    /**
     * A granted 0 stands for no limit, as returned for the unlimited node. With an unbounded cap
     * it is returned as is; otherwise 0 becomes the cap and a positive value is clamped, so
     * granted 8 with cap 3 gives 3 and granted 0 gives 3.
     */
    public int limitOf(org.bukkit.entity.Player player) {
        int granted = grantedLimit(player);
        int cap = Limits.playerShops(plugin.getEdition());
        if (cap == Integer.MAX_VALUE) {
            return granted;
        }
        return granted > 0 ? Math.min(granted, cap) : cap;
    }

    /**
     * Takes the highest number among true-valued nodes under the prefix, compared in lower case;
     * nodes prefix.5 and prefix.12 give 12. Non-numeric suffixes are skipped, and with no numeric
     * node the default limit applies.
     */
    private int grantedLimit(org.bukkit.entity.Player player) {
        if (player.hasPermission(LIMIT_PREFIX + "unlimited")) {
            return 0;
        }
        int best = -1;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String node = info.getPermission().toLowerCase(Locale.ENGLISH);
            if (!info.getValue() || !node.startsWith(LIMIT_PREFIX)) {
                continue;
            }
            try {
                best = Math.max(best, Integer.parseInt(node.substring(LIMIT_PREFIX.length())));
            } catch (NumberFormatException ignored) {
            }
        }
        return best >= 0 ? best : defaultLimit();
    }

    /**
     * The delete always runs first. A refund is paid only when the shop cost something, refunds
     * are on, money is available and the delete future reports true, so a refund is never given
     * for a shop still in the database.
     */
    public void remove(PlayerShop shop) {
        CompletableFuture<Boolean> deleted = delete(shop);
        if (shop.getPaid() <= 0 || !plugin.getChestShopSettings().isPlayerShopRefund()) {
            return;
        }
        Currency currency = plugin.getCurrencies().get("money");
        if (currency == null || !currency.getProvider().isAvailable()) {
            return;
        }
        deleted.thenAccept(gone -> {
            if (Boolean.TRUE.equals(gone)) {
                plugin.getScheduler().execute(() -> refund(shop, currency));
            } else {
                plugin.getLogger().error("Chest shop " + shop.getId() + " of " + shop.getOwnerName()
                        + " could not be deleted from the database, so its "
                        + currency.getProvider().format(shop.getPaid())
                        + " creation refund was not paid.");
            }
        });
    }

    private void refund(PlayerShop shop, Currency currency) {
        // Paid through the offline player so the owner is credited whether or not they are online;
        // the message goes only to an online owner.
        currency.give(Bukkit.getOfflinePlayer(shop.getOwnerId()), shop.getPaid(), "chestshop-refund", null);
        org.bukkit.entity.Player owner = Bukkit.getPlayer(shop.getOwnerId());
        if (owner != null) {
            owner.sendMessage(Translations.t("player-shops.refunded", "%price%",
                    currency.getProvider().format(shop.getPaid())));
        }
    }

    public void owe(PlayerShop shop, Currency currency, double amount) {
        owe(shop.getOwnerId(), shop, currency, amount);
    }

    /**
     * Amounts of zero or less are ignored. Each payout gets a random id so its store row can later
     * be removed one by one.
     */
    public void owe(UUID payee, PlayerShop shop, Currency currency, double amount) {
        if (amount <= 0) {
            return;
        }
        OwnerPayout payout = new OwnerPayout(
                UUID.randomUUID().toString(), payee, currency.getIdentifier(), amount, shop.getId());
        payouts.computeIfAbsent(payout.getOwner(), owner -> new CopyOnWriteArrayList<>()).add(payout);
        if (store != null) {
            store.addPayout(payout);
        }
    }

    /**
     * Claims every waiting payout whose currency is available while the owner is online.
     * waiting.remove returning true ensures a payout claimed by a concurrent call is not taken
     * twice, and the two-argument map removal drops the list only if it is still the same
     * instance.
     */
    public void payOut(org.bukkit.entity.Player owner) {
        List<OwnerPayout> waiting = payouts.get(owner.getUniqueId());
        if (waiting == null || waiting.isEmpty()) {
            return;
        }
        List<OwnerPayout> claimed = new ArrayList<>();
        for (OwnerPayout payout : waiting) {
            Currency currency = plugin.getCurrencies().get(payout.getCurrency());
            if (owner.isOnline() && currency != null
                    && currency.getProvider().isAvailable() && waiting.remove(payout)) {
                claimed.add(payout);
            }
        }
        if (waiting.isEmpty()) {
            payouts.remove(owner.getUniqueId(), waiting);
        }
        if (claimed.isEmpty()) {
            return;
        }

        // Payouts are only given once their rows are gone from the store.
        List<CompletableFuture<Boolean>> removals = new ArrayList<>(claimed.size());
        // Without a store each removal counts as done at once.
        for (OwnerPayout payout : claimed) {
            removals.add(store == null
                    ? CompletableFuture.completedFuture(true)
                    : store.removePayout(payout.getId()));
        }
        // Runs once every removal has finished, successfully or not; deliver runs through the
        // scheduler for the owner, and the second runnable requeues every claimed payout instead.
        CompletableFuture.allOf(removals.toArray(new CompletableFuture[0])).whenComplete((ignored, error) ->
                plugin.getScheduler().runSync(owner, () -> deliver(owner, claimed, removals),
                        () -> requeue(claimed, removals)));
    }

    /**
     * A payout is given only when its row was removed, the owner is online and its currency is
     * available; otherwise it is requeued. Totals are merged per currency into one message each,
     * so payouts of 5 and 7.5 money give one message for 12.5.
     */
    private void deliver(org.bukkit.entity.Player owner, List<OwnerPayout> claimed,
            List<CompletableFuture<Boolean>> removals) {
        Map<String, Double> paid = new LinkedHashMap<>();
        for (int index = 0; index < claimed.size(); index++) {
            OwnerPayout payout = claimed.get(index);
            // The futures are all complete here, so this does not block; a failed removal counts
            // as not removed.
            boolean removed = removed(removals.get(index));
            Currency currency = plugin.getCurrencies().get(payout.getCurrency());
            if (!removed || !owner.isOnline() || currency == null
                    || !currency.getProvider().isAvailable()) {
                requeue(payout, removed);
                continue;
            }
            try {
                currency.give(owner, payout.getAmount(), "chestshop-sale", null);
            } catch (RuntimeException ex) {
                // The row was already removed, so requeue re-adds it to the store and the payout
                // waits for the next join.
                requeue(payout, true);
                plugin.getLogger().error("Could not pay " + owner.getName() + " "
                        + payout.getAmount() + " " + payout.getCurrency()
                        + " from chest shop " + payout.getShop()
                        + "; it stays queued for their next join.", ex);
                continue;
            }
            paid.merge(currency.getIdentifier(), payout.getAmount(), Double::sum);
        }
        for (Map.Entry<String, Double> entry : paid.entrySet()) {
            owner.sendMessage(Translations.t("player-shops.payout-delivered", "%price%",
                    PlayerShop.format(plugin.getCurrencies().get(entry.getKey()), entry.getValue())));
        }
    }

    /**
     * Puts every claimed payout back, re-adding a store row only for those whose removal
     * succeeded.
     */
    private void requeue(List<OwnerPayout> claimed, List<CompletableFuture<Boolean>> removals) {
        for (int index = 0; index < claimed.size(); index++) {
            requeue(claimed.get(index), removed(removals.get(index)));
        }
    }

    private static boolean removed(CompletableFuture<Boolean> removal) {
        // A removal that completed exceptionally is treated as not removed, so its row is not added again.
        return Boolean.TRUE.equals(removal.exceptionally(error -> false).join());
    }

    /**
     * The payout always returns to memory; its row is re-added only when it was removed, since an
     * unremoved row still exists and adding it would duplicate it.
     */
    private void requeue(OwnerPayout payout, boolean removed) {
        payouts.computeIfAbsent(payout.getOwner(), owner -> new CopyOnWriteArrayList<>()).add(payout);
        if (removed && store != null) {
            store.addPayout(payout);
        }
    }

    /**
     * The order matters: importFile needs the store open and the database shops loaded,
     * skipOverLimit must run before the snapshot and index so dropped shops are neither indexed
     * nor saved, and save() needs the index because it skips shops contains() does not know.
     */
    public void load() throws Exception {
        store = new PlayerShopStore(plugin, plugin.getTransactionStore().getProvider());
        store.open();
        Map<PlayerShop, String> stored = store.loadShops();
        file.getShops().addAll(stored.keySet());
        for (String[] entry : store.loadDisabled()) {
            disabled.add(entry[0] + ":" + entry[1]);
        }

        silenceLegacy(store.loadMuted());

        for (String banned : store.loadBans()) {
            try {
                bans.add(UUID.fromString(banned));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warn("Skipped chest shop ban " + banned + ": not a player id.");
            }
        }
        for (OwnerPayout payout : store.loadPayouts()) {
            payouts.computeIfAbsent(payout.getOwner(), owner -> new CopyOnWriteArrayList<>()).add(payout);
        }
        importFile();
        skipOverLimit();
        for (PlayerShop shop : file.getShops()) {
            String data = stored.get(shop);
            // Seeding with the stored text means save() later writes only shops that differ;
            // imported shops were just saved, so their freshly written form is used.
            saved.put(shop, data == null ? PlayerShopStore.write(shop) : data);
        }
        index();
        // Shops that receive a code here no longer match their snapshot, so the save() that
        // follows writes exactly those.
        assignCodes();
        save();
        flushTask = plugin.getScheduler().scheduleSync(this::flush, FLUSH_PERIOD, FLUSH_PERIOD);
    }

    private void flush() {
        // Iterates a copy because save() removes each shop from unsaved as it goes.
        for (PlayerShop shop : new ArrayList<>(unsaved)) {
            unsaved.remove(shop);
            save(shop);
        }
    }

    /**
     * Without a store nothing is queued, since flush could not write it anyway.
     */
    private void saveLater(PlayerShop shop) {
        if (store != null) {
            unsaved.add(shop);
        }
    }

    /**
     * Codes are compared in lower case; existing codes are collected first so new ones never
     * collide with them.
     */
    private void assignCodes() {
        Set<String> used = new HashSet<>();
        for (PlayerShop shop : file.getShops()) {
            if (!shop.getCode().isEmpty()) {
                used.add(shop.getCode().toLowerCase(Locale.ROOT));
            }
        }
        for (PlayerShop shop : file.getShops()) {
            if (shop.getCode().isEmpty()) {
                shop.setCode(freeCode(used));
            }
        }
    }

    // Tries random numbers in a range, widening it tenfold when it looks full.
    private static String freeCode(Set<String> used) {
        // The first range is 1000 to 9999, low plus nextInt(9000); after 50 colliding draws it
        // widens to 10000 to 99999, and so on. used.add both tests and reserves the code, so later
        // calls in the same pass skip it.
        int low = 1000;
        int span = 9000;
        while (true) {
            for (int attempt = 0; attempt < 50; attempt++) {
                String code = CODE_PREFIX + (low + ThreadLocalRandom.current().nextInt(span));
                if (used.add(code)) {
                    return code;
                }
            }
            low *= 10;
            span *= 10;
        }
    }

    /**
     * Skipped shops leave only the in-memory list; their rows stay in the database unchanged. An
     * identity set makes removeIf drop exactly those instances.
     */
    private void skipOverLimit() {
        List<PlayerShop> skipped = overLimit(file.getShops(), plugin.getEdition());
        if (skipped.isEmpty()) {
            return;
        }
        Set<PlayerShop> dropped = Collections.newSetFromMap(new IdentityHashMap<>());
        dropped.addAll(skipped);
        file.getShops().removeIf(dropped::contains);
        int owned = 0;
        for (PlayerShop shop : skipped) {
            if (!shop.isAdmin()) {
                owned++;
                continue;
            }
            plugin.getLogger().warn("Not loading the admin chest shop " + shop.getId() + " at " + shop.getSign()
                    + ": the free version holds " + Limits.adminChestShops(plugin.getEdition())
                    + " admin chest shops, Premium loads all of them. It is still saved and was not changed.");
        }
        if (owned > 0) {
            plugin.getLogger().warn("Not loading " + owned + " player-owned chest shops: the free version loads "
                    + Limits.loadedPlayerShops(plugin.getEdition())
                    + " per player besides the ones a migration imported, Premium loads all of them. They are"
                    + " still saved and were not changed.");
        }
    }

    /**
     * Walks shops in list order, so the first adminLimit admin shops are kept. Player shops are
     * counted per owner, but imported ones are neither counted nor skipped: with a limit of 2, an
     * owner's third non-imported shop is skipped. The per-owner count is only updated for
     * non-admin, non-imported shops.
     */
    static List<PlayerShop> overLimit(List<PlayerShop> shops, Edition edition) {
        int adminLimit = Limits.adminChestShops(edition);
        int ownedLimit = Limits.loadedPlayerShops(edition);
        List<PlayerShop> skipped = new ArrayList<>();
        Map<String, Integer> owned = new HashMap<>();
        int admins = 0;
        for (PlayerShop shop : shops) {
            boolean overAdmin = shop.isAdmin() && ++admins > adminLimit;
            boolean overPlayer = !shop.isAdmin() && !shop.isImported()
                    && owned.merge(shop.getOwner(), 1, Integer::sum) > ownedLimit;
            if (overAdmin || overPlayer) {
                skipped.add(shop);
            }
        }
        return skipped;
    }

    /**
     * Runs only when the legacy file exists and the database holds no shops. The read shops get
     * new random ids, are saved at once, their legacy mutes are converted, and the file is renamed
     * to .migrated so it is not read again.
     */
    private void importFile() throws Exception {
        File legacy = new File(plugin.getDataFolder(), FILE);
        if (!legacy.isFile()) {
            return;
        }
        if (!file.getShops().isEmpty()) {
            plugin.getLogger().warn(FILE + " was left alone: the database already holds player shops.");
            return;
        }
        PlayerShopsFile read = new ConfigurationReader().readConfiguration(
                YamlConfiguration.loadConfiguration(legacy), PlayerShopsFile.class);

        for (PlayerShop shop : read.getShops()) {
            shop.setId(UUID.randomUUID().toString());
        }
        store.saveNow(read.getShops());
        silenceLegacy(read.getMuted());
        file.getShops().addAll(read.getShops());
        if (!legacy.renameTo(new File(plugin.getDataFolder(), FILE + ".migrated"))) {
            plugin.getLogger().warn("Could not rename " + FILE + "; delete it, or its shops will not be read"
                    + " again because the database already has them.");
        }
        plugin.getLogger().info("Moved " + read.getShops().size() + " player shops from " + FILE
                + " into the database.");
    }

    public boolean isBanned(UUID player) {
        return bans.contains(player);
    }

    public boolean setBanned(UUID player, boolean banned) {
        // Returns whether the ban set changed; the store is written only on a change.
        boolean changed = banned ? bans.add(player) : bans.remove(player);
        if (changed && store != null) {
            store.setBanned(player.toString(), banned);
        }
        return changed;
    }

    /**
     * Flushes before closing the store so queued stock changes are written. The indexes are
     * replaced with empty maps; registered listeners stay.
     */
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
        indexed = ConcurrentHashMap.newKeySet();
    }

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

    /**
     * A read-only view of the live list, so it reflects later additions and removals.
     */
    public List<PlayerShop> all() {
        return Collections.unmodifiableList(file.getShops());
    }

    public int adminCount() {
        int count = 0;
        for (PlayerShop shop : file.getShops()) {
            if (shop.isAdmin()) {
                count++;
            }
        }
        return count;
    }

    public boolean isAtAdminLimit() {
        // True at or above the edition's admin limit.
        return adminCount() >= Limits.adminChestShops(plugin.getEdition());
    }

    /**
     * Linear scan; returns null when no shop has the id.
     */
    public PlayerShop getById(String id) {
        for (PlayerShop shop : file.getShops()) {
            if (shop.getId().equals(id)) {
                return shop;
            }
        }
        return null;
    }

    /**
     * Saves before notifying, so listeners run after the store write has been issued.
     */
    public void changed(PlayerShop shop) {
        save(shop);
        for (Consumer<PlayerShop> listener : changeListeners) {
            listener.accept(shop);
        }
    }

    /**
     * Under the lock: during an import the code comes from importCodes and add() extends the live
     * maps, otherwise the code avoids every existing code and the whole index is rebuilt.
     * changed() then finds the shop indexed and saves it, and the create event follows.
     */
    public void create(PlayerShop shop) {
        if (shop.getId().isEmpty()) {
            shop.setId(UUID.randomUUID().toString());
        }
        synchronized (this) {
            boolean importing = importCodes != null;
            if (shop.getCode().isEmpty()) {
                shop.setCode(freeCode(importing ? importCodes : usedCodes()));
            }
            if (importing) {
                // Indexed incrementally; the full rebuild runs when the import ends.
                add(shop);
            } else {
                file.getShops().add(shop);
                index();
            }
        }
        changed(shop);
        Bukkit.getPluginManager().callEvent(new PlayerShopCreateEvent(shop.getOwnerId(), shop.getOwnerName(),
                locationOf(shop), itemOf(shop), modeOf(shop), shop.getBuyPrice(), shop.getSellPrice(),
                shop.getCurrency()));
    }

    /**
     * Nested calls share one importCodes set: the first entry snapshots the used codes, and the
     * last exit clears it and rebuilds the index so incrementally added shops land in freshly
     * built maps. The finally block does this even when the work throws.
     */
    public int importing(java.util.function.IntSupplier work) {
        synchronized (this) {
            if (imports++ == 0) {
                importCodes = usedCodes();
            }
        }
        try {
            return work.getAsInt();
        } finally {
            synchronized (this) {
                if (--imports == 0) {
                    importCodes = null;
                    index();
                }
            }
        }
    }

    private Set<String> usedCodes() {
        Set<String> used = new HashSet<>();
        for (PlayerShop other : file.getShops()) {
            used.add(other.getCode().toLowerCase(Locale.ROOT));
        }
        return used;
    }

    /**
     * Removing and reindexing under the lock makes contains() false at once, so later save() calls
     * skip the shop. Listeners, open trade menus and the remove event follow; the returned future
     * reports whether the database row was deleted.
     */
    public CompletableFuture<Boolean> delete(PlayerShop shop) {
        synchronized (this) {
            file.getShops().remove(shop);
            index();
        }
        saved.remove(shop);
        CompletableFuture<Boolean> deleted = store == null
                ? CompletableFuture.completedFuture(true)
                : store.delete(shop.getId());
        for (Consumer<PlayerShop> listener : removeListeners) {
            listener.accept(shop);
        }
        ChestShopTradeMenu.closeFor(plugin, shop);
        Bukkit.getPluginManager().callEvent(new PlayerShopRemoveEvent(shop.getOwnerId(), shop.getOwnerName(),
                locationOf(shop), itemOf(shop), modeOf(shop), shop.getBuyPrice(), shop.getSellPrice(),
                shop.getCurrency()));
        return deleted;
    }

    private org.bukkit.Location locationOf(PlayerShop shop) {
        org.bukkit.block.Block sign = shop.getSignBlock();
        return sign == null ? null : sign.getLocation();
    }

    private org.bukkit.inventory.ItemStack itemOf(PlayerShop shop) {
        org.bukkit.inventory.ItemStack item = shop.build();
        // Air stands for no item, so the events receive null.
        return item.getType() == Material.AIR ? null : item;
    }

    private String modeOf(PlayerShop shop) {
        return shop.getMode() == null ? null : shop.getMode().name();
    }

    public PlayerShop get(org.bukkit.block.Block sign) {
        // The lookup key is the serialized sign location, the same form as shop.getSign().
        if (!shopChunks.mayHold(sign.getWorld().getName(), sign.getX(), sign.getZ())) {
            return null;
        }
        return bySign.get(LocationUtil.serialize(sign.getLocation()));
    }

    public boolean exists(org.bukkit.block.Block sign) {
        return get(sign) != null;
    }

    public PlayerShop getAt(org.bukkit.block.Block block) {
        PlayerShop onSign = get(block);
        return onSign != null ? onSign : getByContainer(block.getLocation());
    }

    /**
     * Tries the exact container first, then the other half of a double chest, so a shop registered
     * at one half is found from either half.
     */
    public PlayerShop getByContainer(org.bukkit.Location location) {
        if (location == null || location.getWorld() == null || byContainer.isEmpty()) {
            return null;
        }
        if (!shopChunks.mayHold(location.getWorld().getName(), location.getBlockX(), location.getBlockZ())) {
            return null;
        }
        PlayerShop shop = byContainer.get(LocationUtil.serialize(location));
        if (shop != null) {
            return shop;
        }
        org.bukkit.block.Block pair = pairOf(location.getBlock());
        return pair == null ? null : byContainer.get(LocationUtil.serialize(pair.getLocation()));
    }

    public List<PlayerShop> getOf(UUID owner) {
        List<PlayerShop> owned = byOwner.get(owner.toString());
        // Returns a copy, so callers may change it freely.
        return owned == null ? new ArrayList<>() : new ArrayList<>(owned);
    }

    public boolean contains(PlayerShop shop) {
        return indexed.contains(shop);
    }

    /**
     * Returns the indexed list itself rather than a copy, or an empty list for a chunk without
     * shops.
     */
    public List<PlayerShop> inChunk(org.bukkit.Chunk chunk) {
        List<PlayerShop> found = byChunk.get(chunkKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
        return found == null ? Collections.emptyList() : found;
    }

    private static String chunkKey(String world, int x, int z) {
        return world + ";" + x + ";" + z;
    }

    /**
     * Reads parts 1 and 3 as block x and z and shifts them into chunk coordinates:
     * "world;35;64;-17" gives "world;2;-2". Empty, short or non-integer input yields null and is
     * left out of the chunk index.
     */
    private static String chunkKeyOf(String serialized) {
        if (serialized == null || serialized.isEmpty()) {
            return null;
        }
        String[] parts = serialized.split(";");
        if (parts.length < 4) {
            return null;
        }
        try {
            return chunkKey(parts[0], Integer.parseInt(parts[1]) >> 4, Integer.parseInt(parts[3]) >> 4);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public void save() {
        for (PlayerShop shop : file.getShops()) {
            save(shop);
        }
    }

    /**
     * Only indexed shops are written when a store is open. put returns the previous text, so equal
     * text means the row is already current and the write is skipped.
     */
    public void save(PlayerShop shop) {
        if (store == null || !contains(shop)) {
            return;
        }
        unsaved.remove(shop);
        String data = PlayerShopStore.write(shop);
        if (data.equals(saved.put(shop, data))) {
            return;
        }
        store.save(shop.getId(), data);
    }

    public void refreshSign(PlayerShop shop) {
        org.bukkit.block.Block sign = shop.getSignBlock();
        Currency currency = plugin.getCurrencies().get(shop.getCurrency());

        // Without item payment the sign text needs an available currency; otherwise the sign is
        // left as it is.
        boolean priced = shop.paysInItems() || currency != null && currency.getProvider().isAvailable();

        // The state is read before the callback, and only when the sign will be written.
        org.bukkit.block.BlockState face = priced && sign != null ? sign.getState() : null;
        // Stock is remembered and refresh listeners run even when no sign text is applied.
        SignText.shareContents(shop, () -> {
            if (face instanceof org.bukkit.block.Sign) {
                new SignText(shop, currency).apply(sign, (org.bukkit.block.Sign) face);
            }
            remember(shop);
            for (Consumer<PlayerShop> listener : refreshListeners) {
                listener.accept(shop);
            }
        });
    }

    /**
     * Admin shops have no owner to notify. Offline owners get lines appended and trimmed from the
     * front: 18 stored plus 5 new gives 23, so the oldest 3 go, then the shop is saved.
     */
    public void notifyOwner(PlayerShop shop, String[] lines) {
        if (shop.isAdmin()) {
            return;
        }
        org.bukkit.entity.Player owner = Bukkit.getPlayer(shop.getOwnerId());
        if (owner != null) {
            owner.sendMessage(lines);
            return;
        }
        // Offline owners get the lines on their next join; only the newest are kept.
        for (String line : lines) {
            shop.getNotices().add(line);
        }
        while (shop.getNotices().size() > MAX_NOTICES) {
            shop.getNotices().remove(0);
        }
        save(shop);
    }

    /**
     * Does nothing up to the size limit; past it, entries a minute old or older go, and if the map
     * is still too large it is emptied.
     */
    static void prune(Map<String, Long> notices, long now) {
        if (notices.size() <= MAX_EDIT_NOTICES) {
            return;
        }
        notices.values().removeIf(at -> now - at >= EDIT_NOTICE_MILLIS);
        if (notices.size() > MAX_EDIT_NOTICES) {
            notices.clear();
        }
    }

    public void editedBy(org.bukkit.entity.Player editor, PlayerShop shop) {
        // Owners editing their own shops and all admin shops send no notice.
        if (shop.isAdmin() || shop.isOwner(editor)) {
            return;
        }
        long now = System.currentTimeMillis();
        String key = editor.getUniqueId() + ":" + shop.getId();
        Long last = editNotices.get(key);
        if (last != null && now - last < EDIT_NOTICE_MILLIS) {
            return;
        }
        editNotices.put(key, now);
        prune(editNotices, now);
        notifyOwner(shop, Translations.t("player-shops.edit.changed-in-editor",
                "%player%", editor.getName(), "%shop%", shop.hasName() ? shop.getName() : shop.getItemName()));
    }

    /**
     * Reads stock only when the container chunk is loaded, and for a double chest also the other
     * half's chunk, since the two halves can lie across a chunk border.
     */
    public void rememberStock(PlayerShop shop) {
        org.bukkit.Location container = shop.isAdmin() || shop.getContainer().isEmpty()
                ? null : LocationUtil.unserialize(shop.getContainer());
        if (container == null || !isLoaded(container)) {
            return;
        }
        org.bukkit.block.Block pair = pairOf(container.getBlock());
        if (pair != null && !isLoaded(pair.getLocation())) {
            return;
        }
        remember(shop);
    }

    private static boolean isLoaded(org.bukkit.Location location) {
        return location.getWorld() != null && location.getWorld().isChunkLoaded(location.getBlockX() >> 4,
                location.getBlockZ() >> 4);
    }

    /**
     * Counts matching units and free room; the shop is queued for the next flush only when either
     * number changed, so frequent sign refreshes do not write unchanged data.
     */
    private void remember(PlayerShop shop) {
        org.bukkit.inventory.ItemStack unit = shop.unit();
        org.bukkit.inventory.ItemStack[] contents = SignText.contentsOf(shop);
        if (contents == null) {
            return;
        }
        int count = PlayerShopTransactions.count(contents, ItemMatch.of(unit));
        int room = PlayerShopTransactions.room(contents, unit);
        if (count != shop.getKnownStock() || room != shop.getKnownRoom()) {
            shop.setKnownStock(count);
            shop.setKnownRoom(room);
            saveLater(shop);
        }
    }

    /**
     * The new owner is removed from staff and given a share of 0, and messages and alerts are
     * cleared. Reindexing is needed because byOwner is keyed by owner; the sign is then refreshed
     * on its own location's thread.
     */
    public void transfer(PlayerShop shop, UUID owner, String name) {
        shop.setOwner(owner.toString());
        shop.setOwnerName(name);
        shop.getStaff().remove(owner.toString());

        shop.setShare(owner.toString(), 0);

        shop.getMessages().clear();
        shop.getAlerts().clear();
        index();
        changed(shop);
        org.bukkit.Location sign = signLocation(shop);
        if (sign != null) {
            plugin.getScheduler().execute(sign, () -> refreshSign(shop));
        }
    }

    /**
     * Admin shops are skipped and each owner is checked once, the answer cached for their other
     * shops. With days 30 the cutoff is 30 days before now.
     */
    public static List<PlayerShop> inactive(List<PlayerShop> among, int days) {
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        Map<String, Boolean> owners = new HashMap<>();
        List<PlayerShop> found = new ArrayList<>();
        for (PlayerShop shop : among) {
            if (shop.isAdmin()) {
                continue;
            }
            if (owners.computeIfAbsent(shop.getOwner(), owner -> isInactive(owner, cutoff))) {
                found.add(shop);
            }
        }
        return found;
    }

    /**
     * Inactive means a valid id, offline, and a known last-played time (greater than 0) before the
     * cutoff; an unparseable owner counts as active.
     */
    private static boolean isInactive(String owner, long cutoff) {
        UUID id;
        try {
            id = UUID.fromString(owner);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(id);
        if (player.isOnline()) {
            return false;
        }
        long last = player.getLastPlayed();
        return last > 0 && last < cutoff;
    }

    public int purge(List<PlayerShop> shops) {
        return discard(shops, false);
    }

    /**
     * Admin shops are removed only when admins is true, and shops no longer indexed are skipped so
     * they are not counted twice. After each delete the sign block is cleared on its location's
     * thread, but only if it is still a sign and no other shop was registered there.
     */
    public int discard(List<PlayerShop> shops, boolean admins) {
        int removed = 0;
        for (PlayerShop shop : shops) {
            if (shop.isAdmin() && !admins || !contains(shop)) {
                continue;
            }
            org.bukkit.Location sign = signLocation(shop);
            delete(shop);
            removed++;
            if (sign != null) {
                plugin.getScheduler().execute(sign, () -> {
                    org.bukkit.block.Block block = sign.getBlock();
                    if (block.getState() instanceof org.bukkit.block.Sign && get(block) == null) {
                        block.setType(Material.AIR);
                    }
                });
            }
        }
        return removed;
    }

    /**
     * Null for a missing sign, an unparseable location or an unloaded world, so no task is
     * scheduled for it.
     */
    private static org.bukkit.Location signLocation(PlayerShop shop) {
        if (shop.getSign() == null || shop.getSign().isEmpty()) {
            return null;
        }
        org.bukkit.Location location = LocationUtil.unserialize(shop.getSign());
        return location != null && location.getWorld() != null ? location : null;
    }

    public void reindex() {
        index();
    }

    // Builds fresh lookup maps and swaps them in at once, so readers never see a half-built index.
    synchronized void index() {
        // These maps stay private until assigned, so put runs with live false and may change their
        // lists in place.
        Map<String, PlayerShop> signs = new ConcurrentHashMap<>();
        Map<String, PlayerShop> containers = new ConcurrentHashMap<>();
        Map<String, List<PlayerShop>> chunks = new ConcurrentHashMap<>();
        Map<String, List<PlayerShop>> owners = new ConcurrentHashMap<>();
        Set<PlayerShop> all = ConcurrentHashMap.newKeySet();
        ShopChunks near = ShopChunks.empty();
        for (PlayerShop shop : file.getShops()) {
            put(shop, signs, containers, chunks, owners, all, near, false);
        }
        // Each map is fully built before it is assigned.
        bySign = signs;
        byContainer = containers;
        byChunk = chunks;
        byOwner = owners;
        indexed = all;
        shopChunks = near;
    }

    /**
     * Valid only during an import, when importCodes is set; it writes into the maps readers are
     * using.
     */
    private synchronized void add(PlayerShop shop) {
        file.getShops().add(shop);
        importCodes.add(shop.getCode().toLowerCase(Locale.ROOT));
        put(shop, bySign, byContainer, byChunk, byOwner, indexed, shopChunks, true);
    }

    /**
     * Empty sign or container strings get no entry in the sign or container map; the shop is
     * listed under the chunks of both its sign and its container, under its owner, and in the
     * membership set.
     */
    private static void put(PlayerShop shop, Map<String, PlayerShop> signs,
            Map<String, PlayerShop> containers, Map<String, List<PlayerShop>> chunks,
            Map<String, List<PlayerShop>> owners, Set<PlayerShop> all, ShopChunks near, boolean live) {
        nearOf(near, shop.getSign());
        nearOf(near, shop.getContainer());
        if (!shop.getSign().isEmpty()) {
            signs.put(shop.getSign(), shop);
        }
        if (!shop.getContainer().isEmpty()) {
            containers.put(shop.getContainer(), shop);
        }
        addTo(chunks, chunkKeyOf(shop.getSign()), shop, live);
        addTo(chunks, chunkKeyOf(shop.getContainer()), shop, live);
        addTo(owners, shop.getOwner(), shop, live);
        all.add(shop);
    }

    /**
     * Passes block coordinates from the serialized world;x;y;z form; malformed text is ignored.
     */
    private static void nearOf(ShopChunks near, String serialized) {
        if (serialized == null || serialized.isEmpty()) {
            return;
        }
        String[] parts = serialized.split(";");
        if (parts.length < 4) {
            return;
        }
        try {
            near.add(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[3]));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Null keys and shops already listed are skipped. For live maps a new list is built and put,
     * so a reader holding the old list never sees it change: adding to [A] creates [A, B] and
     * replaces the entry.
     */
    private static void addTo(Map<String, List<PlayerShop>> index, String key, PlayerShop shop, boolean live) {
        if (key == null) {
            return;
        }
        List<PlayerShop> current = index.get(key);
        if (current != null && current.contains(shop)) {
            return;
        }

        // Live maps are read concurrently, so their lists are copied instead of changed in place.
        List<PlayerShop> shops = current == null ? new ArrayList<>() : live ? new ArrayList<>(current) : current;
        shops.add(shop);
        if (shops != current) {
            index.put(key, shops);
        }
    }

    /**
     * Only chests and trapped chests in a double arrangement have a pair. A LEFT half finds the
     * other half clockwise of its facing, a RIGHT half counterclockwise: facing NORTH, a LEFT half
     * pairs with the block to its east.
     */
    public org.bukkit.block.Block pairOf(org.bukkit.block.Block block) {
        if (block.getType() != Material.CHEST && block.getType() != Material.TRAPPED_CHEST) {
            return null;
        }
        org.bukkit.block.data.BlockData data = block.getBlockData();
        if (!(data instanceof org.bukkit.block.data.type.Chest)) {
            return null;
        }
        org.bukkit.block.data.type.Chest chest = (org.bukkit.block.data.type.Chest) data;
        if (chest.getType() == org.bukkit.block.data.type.Chest.Type.SINGLE) {
            return null;
        }
        org.bukkit.block.BlockFace facing = chest.getFacing();

        return block.getRelative(chest.getType() == org.bukkit.block.data.type.Chest.Type.LEFT
                ? clockwise(facing) : clockwise(facing).getOppositeFace());
    }

    /**
     * Rotates a horizontal face one quarter clockwise; WEST and any other face, including UP and
     * DOWN, map to NORTH.
     */
    private static org.bukkit.block.BlockFace clockwise(org.bukkit.block.BlockFace face) {
        switch (face) {
            case NORTH:
                return org.bukkit.block.BlockFace.EAST;
            case EAST:
                return org.bukkit.block.BlockFace.SOUTH;
            case SOUTH:
                return org.bukkit.block.BlockFace.WEST;
            default:
                return org.bukkit.block.BlockFace.NORTH;
        }
    }
}
