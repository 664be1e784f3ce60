package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.AbstractHookProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Verifies a shop's listed unit and payment items against the loaded item plugins. An item with a
 * {@code <namespace>:<id>} reference is checked against that plugin's current definition, and outdated
 * items can be refreshed. Results are cached per shop until the shop is updated.
 */
public final class PlayerShopItemCheck {

    /**
     * Verification outcome for a single side of a shop.
     */
    public enum Status {
        OK,

        /**
         * The reference resolves but the listed item no longer matches the current definition.
         */
        OUTDATED,

        /**
         * The item cannot be resolved, or belongs to a plugin without an enabled hook.
         */
        MISSING
    }

    /**
     * The verification outcome for one shop.
     */
    @Getter
    @RequiredArgsConstructor(access = lombok.AccessLevel.PRIVATE)
    public static final class Result {

        private final Status item;

        private final Status payment;

        // Total amount of the item in stock that no longer matches the current definition.
        private final int oldCopies;

        /**
         * {@code MISSING} if either side is missing, {@code OUTDATED} if either side
         * no longer matches, otherwise {@code OK}.
         *
         * @return the combined status
         */
        public Status getStatus() {
            if (item == Status.MISSING || payment == Status.MISSING) {
                return Status.MISSING;
            }
            return isUpdatable() ? Status.OUTDATED : Status.OK;
        }

        /**
         * Whether at least one side is stale and can be refreshed.
         *
         * @return {@code true} if refreshable
         */
        public boolean isUpdatable() {
            return item == Status.OUTDATED || payment == Status.OUTDATED;
        }
    }

    // Marks an id that cannot be resolved, so failed lookups are cached too.
    private static final Definition UNRESOLVED = new Definition(null, null);

    private final PhoenixShop plugin;

    private final List<NamespacedItemHook> hooks = new ArrayList<>();

    // Lowercased names of hook providers with no enabled hook. An item carrying a PDC key in one of
    // these namespaces counts as Status.MISSING.
    private final Set<String> absent = new HashSet<>();

    // Cached "namespace:id" -> Definition, or UNRESOLVED.
    private final Map<String, Definition> definitions = new HashMap<>();

    // Cached per-shop results, keyed by identity.
    private final Map<PlayerShop, Result> results = new IdentityHashMap<>();

    /**
     * Creates the checker bound to the plugin's hook registry.
     *
     * @param plugin the plugin
     */
    public PlayerShopItemCheck(PhoenixShop plugin) {
        this.plugin = plugin;

        ServerHookRegistry registry = plugin.getHookRegistry();
        for (AbstractHookProvider provider : registry.getProviders()) {
            absent.add(provider.getName().toLowerCase(Locale.ROOT));
        }
        for (ServerHook hook : registry.getRegisteredHooks()) {
            if (!hook.isEnabled()) {
                continue;
            }
            if (hook.getProvider() != null) {
                absent.remove(hook.getProvider().getName().toLowerCase(Locale.ROOT));
            }
            if (hook instanceof NamespacedItemHook namespaced) {
                hooks.add(namespaced);
            }
        }
    }

    /**
     * Verifies one shop. Cached until the next {@link #update(PlayerShop)} touches it.
     *
     * @param shop the shop to check
     * @return the result
     */
    public Result check(PlayerShop shop) {
        Result result = results.get(shop);
        if (result == null) {
            ItemStack unit = shop.unit();
            Status item = status(unit);
            Status payment = shop.paysInItems() ? status(shop.payment()) : Status.OK;
            result = new Result(item, payment, item == Status.MISSING ? 0 : oldCopies(shop, unit));
            results.put(shop, result);
        }
        return result;
    }

    /**
     * Refreshes a shop's stale items from the current definitions. Does not touch stored stock.
     *
     * @param shop the shop to refresh
     * @return {@code true} if any item was replaced
     */
    public boolean update(PlayerShop shop) {
        Result result = check(shop);
        boolean changed = false;
        if (result.getItem() == Status.OUTDATED) {
            // Replace with the current definition, keeping the configured unit count.
            ItemStack stored = shop.build();
            ItemStack current = current(stored);
            if (current != null) {
                current.setAmount(stored.getAmount());
                shop.setItem(current);
                changed = true;
            }
        }
        if (result.getPayment() == Status.OUTDATED) {
            ItemStack current = current(shop.payment());
            if (current != null) {
                shop.setPayment(current);
                changed = true;
            }
        }
        // The verdict is stale now; the next check re-verifies against whatever survived.
        results.remove(shop);
        return changed;
    }

    private Status status(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            // Nothing configured on this side; nothing to verify.
            return Status.OK;
        }
        String id = idOf(stack);
        if (id == null) {
            return fromAbsentPlugin(stack) ? Status.MISSING : Status.OK;
        }
        Definition definition = definition(id);
        if (definition == UNRESOLVED) {
            return Status.MISSING;
        }
        return definition.matches(stack) ? Status.OK : Status.OUTDATED;
    }

    // The current definition for a stored item, ready to install, or null when the item can no
    // longer be resolved. An item without a namespaced id yields null and update(...) leaves it untouched.
    private ItemStack current(ItemStack stack) {
        String id = stack.getType() == Material.AIR ? null : idOf(stack);
        Definition definition = id == null ? UNRESOLVED : definition(id);
        return definition == UNRESOLVED ? null : definition.built.clone();
    }

    // Total amount of the shop's item in stock that no longer matches the current definition.
    // Admin shops, unresolved items and unreadable stock count as zero.
    private int oldCopies(PlayerShop shop, ItemStack unit) {
        String id = unit.getType() == Material.AIR ? null : idOf(unit);
        if (id == null || shop.isAdmin()) {
            return 0;
        }
        Definition definition = definition(id);
        Inventory stock = definition == UNRESOLVED ? null : readableStock(shop);
        if (stock == null) {
            return 0;
        }
        ItemMatch match = ItemMatch.of(unit); // built once rather than per slot
        int old = 0;
        for (ItemStack content : stock.getContents()) {
            // Copies of this shop's item that no longer match the current definition.
            if (match.test(content) && !definition.matches(content)) {
                old += content.getAmount();
            }
        }
        return old;
    }

    // The shop's stock, only when its chunk is loaded right now and the container belongs to the shop.
    private Inventory readableStock(PlayerShop shop) {
        Location container = shop.getContainer().isEmpty() ? null : LocationUtil.unserialize(shop.getContainer());
        if (container == null || container.getWorld() == null) {
            return null;
        }
        if (!container.getWorld()
                .isChunkLoaded(container.getBlockX() >> 4, container.getBlockZ() >> 4)) {
            return null;
        }
        if (!plugin.getPlayerShopsManager().ownsStock(shop)) {
            return null; // not this shop's stock
        }
        return PlayerShopsManager.stockOf(shop);
    }

    // The namespaced id of an item, or null if no NamespacedItemHook recognises it.
    private String idOf(ItemStack stack) {
        if (!stack.hasItemMeta()) {
            return null;
        }
        for (NamespacedItemHook hook : hooks) {
            String id = hook.getIdFromItem(stack);
            if (id != null) {
                return hook.getNamespace() + ':' + id;
            }
        }
        return null;
    }

    private Definition definition(String id) {
        Definition definition = definitions.get(id);
        if (definition == null) {
            definition = build(id);
            definitions.put(id, definition);
        }
        return definition;
    }

    // The built item from the owning plugin, plus the form it takes after a serialization round-trip.
    private Definition build(String id) {
        int separator = id.indexOf(':');
        String namespace = id.substring(0, separator);
        String itemId = id.substring(separator + 1);

        NamespacedItemHook hook = plugin.getHookRegistry().getNamespacedHook(namespace);
        ItemStack built = hook == null ? null : hook.getItemFromId(itemId);
        if (built == null || built.getType() == Material.AIR) {
            return UNRESOLVED;
        }
        ItemStack one = built.clone();
        one.setAmount(1);
        List<ItemStack> stored = BukkitSerialization.deserializeListFromBase64(
                BukkitSerialization.serializeListToBase64(Collections.singletonList(one)));
        return new Definition(one, stored.isEmpty() || stored.get(0) == null ? one : stored.get(0));
    }

    // Whether the item carries a PDC key in the namespace of a hook provider with no enabled hook.
    private boolean fromAbsentPlugin(ItemStack stack) {
        if (absent.isEmpty()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        for (NamespacedKey key : meta.getPersistentDataContainer().getKeys()) {
            if (absent.contains(key.getNamespace())) {
                return true;
            }
        }
        return false;
    }

    // A built item plus the form it takes once persisted; either one counts as current.
    private static final class Definition {

        private final ItemStack built;

        private final ItemStack stored;

        boolean matches(ItemStack stack) {
            return stack.isSimilar(built) || stack.isSimilar(stored);
        }

        @lombok.Generated
        public Definition(ItemStack built, ItemStack stored) {
            this.built = built;
            this.stored = stored;
        }
    }
}
