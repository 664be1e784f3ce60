/*
 * Makes Mythic items available as a namespaced item source under "mythicitem" and lets other code
 * plug its own item generators into Mythic drop lines. Callers register a namespace and a function
 * with registerItemDrop; while the listener is registered between load and unload, each Mythic
 * drop line that starts with a registered namespace becomes a MythicDrop. When Mythic later rolls
 * that drop, the function turns the line's arguments into an ItemStack, which is scaled by the
 * drop amount and passed through Mythic's bonus rolls.
 */
package com.norsavo.phoenixshop.sdk.hooks.mythicitems;

import com.norsavo.phoenixshop.sdk.platforms.server.hooks.NamespacedItemHook;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import io.lumine.mythic.api.MythicProvider;
import io.lumine.mythic.api.adapters.AbstractItemStack;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.drops.DropMetadata;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.bukkit.adapters.BukkitItemStack;
import io.lumine.mythic.bukkit.adapters.item.ItemComponentBukkitItemStack;
import io.lumine.mythic.bukkit.events.MythicDropLoadEvent;
import io.lumine.mythic.core.drops.droppables.ItemDrop;
import io.lumine.mythic.core.items.MythicItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import lombok.NonNull;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exposes Mythic items as a namespaced item source and lets registered
 * namespaces supply items for Mythic drop lines.
 */
public class MythicItemsProvider extends ServerHook implements Listener, NamespacedItemHook {
    /**
     * Namespace to item function, kept in insertion order because the first matching namespace
     * wins.
     */
    private final Map<String, Function<String[], ItemStack>> registeredDrops = new LinkedHashMap<>();

    protected MythicItemsProvider() {
    }

    @Override
    public void init() {
    }

    @Override
    public void load() {
        this.getHookRegistry().getPlugin().getEventBus().registerListener(this);
    }

    @Override
    public void unload() {
        this.getHookRegistry().getPlugin().getEventBus().unregisterListener(this);
    }

    @Override
    public void reload() {
    }

    @EventHandler
    public final void onMythicDropLoadEvent(MythicDropLoadEvent event) {
        for (Map.Entry<String, Function<String[], ItemStack>> entry : this.registeredDrops.entrySet()) {
            String key = entry.getKey();
            String line = event.getContainer().getLine();
            // Matching is a case-insensitive prefix test, so a namespace that is a prefix of
            // another also claims that one's lines unless it was registered later.
            if (!line.toLowerCase().startsWith(key.toLowerCase())) {
                continue;
            }

            // The namespace is cut off and the rest split on runs of colons or spaces, e.g. "myns
            // item 2" gives ["item", "2"].
            String rest = line.substring(key.length()).trim();
            String[] args = rest.split("[: ]+");
            if (args.length == 0) {
                continue;
            }

            event.register(new MythicDrop(entry.getValue(), args, event.getContainer().getLine(), event.getConfig()));
            // Only one drop is registered per line, even if several namespaces match.
            break;
        }
    }

    public void registerItemDrop(String namespace, java.util.function.Function<String[], ItemStack> itemFunction) {
        // Registering the same namespace again replaces its function but keeps its original
        // position in the order.
        this.registeredDrops.put(namespace, itemFunction);
    }

    /**
     * Inner class so it can reach the hook's logger; it keeps the parsed arguments and calls the
     * function anew on each roll.
     */
    private class MythicDrop extends ItemDrop implements IItemDrop {
        @NonNull
        private final String[] args;

        @NotNull
        private final java.util.function.Function<String[], ItemStack> function;

        public MythicDrop(@NotNull java.util.function.Function<String[], ItemStack> function, @NonNull String[] args, @org.jetbrains.annotations.NotNull String mythicLine, @org.jetbrains.annotations.NotNull MythicLineConfig mythicConfig) {
            super(mythicLine, mythicConfig);
            // Only args is null-checked; function and the Mythic line are passed through
            // unchecked.
            if (args == null) {
                throw new NullPointerException("args is marked non-null but is null");
            } else {
                this.args = args;
                this.function = function;
            }
        }

        @Nullable
        public AbstractItemStack getDrop(@NotNull DropMetadata meta, double amount) {
            ItemStack stack = this.function.apply(this.args);
            // A null item from the function is logged and yields no drop instead of an exception.
            if (stack == null) {
                MythicItemsProvider.this.getHookRegistry().getPlugin().getLogger().error("Invalid drop item generated for MythicDrop with args: " + Arrays.toString(args));
                return null;
            }
            ItemComponentBukkitItemStack item = new ItemComponentBukkitItemStack(stack);
            // The stack's own amount is multiplied by the rolled amount and floored before
            // bonuses, e.g. a stack of 2 with amount 1.5 gives 3.
            int finalAmount = this.rollBonuses(meta, (int) Math.floor((double) item.getAmount() * amount));
            return item.copy().amount(finalAmount);
        }
    }

    @Override
    public String getNamespace() {
        return "mythicitem";
    }

    @Override @Nullable
    public String getIdFromItem(ItemStack item) {
        // Returns Mythic's type name for the stack, or null if Mythic does not recognise it.
        return MythicProvider.get().getItemManager().getMythicTypeFromItem(item);
    }

    @Override
    public Collection<String> getIds() {
        // Copied so callers get their own collection rather than Mythic's.
        return new ArrayList<>(MythicProvider.get().getItemManager().getItemNames());
    }

    @Override @Nullable
    public ItemStack getItemFromId(String id) {
        // An unknown id gives null rather than an exception.
        MythicItem mythicItem = MythicProvider.get().getItemManager().getItem(id).orElse(null);
        if (mythicItem == null) {
            return null;
        }

        // Generates a single item and assumes Mythic's Bukkit adapter type; a null result also
        // gives null.
        BukkitItemStack bukkitItemStack = (BukkitItemStack) mythicItem.generateItemStack(1);
        return bukkitItemStack != null ? bukkitItemStack.getItemStack() : null;
    }
}
