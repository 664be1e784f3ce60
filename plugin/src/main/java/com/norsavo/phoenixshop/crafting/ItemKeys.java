package com.norsavo.phoenixshop.crafting;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;
import com.norsavo.phoenixshop.sdk.platforms.server.registries.ServerHookRegistry;
import com.norsavo.phoenixshop.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Collapses an {@link ItemStack} to an {@link ItemKey}. An item recognised by an enabled
 * {@link NamespacedItemHook} gets that hook's namespace and id; any other item stays vanilla.
 */
public final class ItemKeys {

    private final List<NamespacedItemHook> hooks = new ArrayList<>();

    /**
     * @param registry the registry hooks are read from, or {@code null} for a vanilla-only reader
     */
    public ItemKeys(ServerHookRegistry registry) {
        if (registry == null) {
            return;
        }
        for (ServerHook hook : registry.getRegisteredHooks()) {
            // Only hooks that are enabled when this reader is built are kept; later changes are
            // not seen.
            if (hook instanceof NamespacedItemHook && hook.isEnabled()) {
                hooks.add((NamespacedItemHook) hook);
            }
        }
    }

    public static ItemKeys vanilla() {
        return new ItemKeys(null);
    }

    public ItemKey of(ItemStack stack) {
        // Items without metadata skip the hooks and are always keyed as vanilla.
        if (stack.hasItemMeta()) {
            // Hooks are tried in registry order, and the first that returns an id wins.
            for (NamespacedItemHook hook : hooks) {
                String id = hook.getIdFromItem(stack);
                if (id != null) {
                    return ItemKey.custom(hook.getNamespace() + ":" + id, stack.getType(),
                            Text.strip(Text.itemName(stack)));
                }
            }
        }
        return ItemKey.of(stack.getType());
    }

    /**
     * True if {@code item} is {@code rule} by this reader's notion of identity. A custom rule keys
     * on exactly its {@code namespace:id}, matched against the other item's key; a vanilla rule
     * matches by material and, when the rule carries metadata, by that metadata too. A plain
     * material rule with no metadata matches any item of that material.
     */
    public boolean matches(ItemStack rule, ItemStack item) {
        if (rule == null || item == null) {
            return false;
        }
        ItemKey ruleKey = of(rule);
        // A custom rule ignores material and metadata and compares only the hook key.
        if (ruleKey.isCustom()) {
            return ruleKey.equals(of(item));
        }
        if (rule.getType() != item.getType()) {
            return false;
        }
        // A rule with no metadata accepts any item of its material, whatever the item's own
        // metadata.
        return !rule.hasItemMeta() || rule.isSimilar(item);
    }

    /** True if {@code item} matches any of {@code rules} ({@link #matches}). */
    public boolean matchesAny(List<ItemStack> rules, ItemStack item) {
        // A null list or item matches nothing, and so does an empty list.
        if (rules == null || item == null) {
            return false;
        }
        for (ItemStack rule : rules) {
            if (matches(rule, item)) {
                return true;
            }
        }
        return false;
    }
}
