/*
 * Treats matching item stacks in a player's inventory as currency. The demanded item, built by
 * prototype(), is either an item saved as base64 data or, failing that, the item parsed from a
 * material name. The saved data is deserialized at most once, under a lock, and every caller gets
 * its own clone with an amount of one. Balance counts every stack that matches under the match
 * rule. Take removes the rounded-up count slot by slot, and give adds the rounded-down count in
 * batches no larger than the maximum stack size, dropping anything that does not fit at the
 * player's location. With no usable item, isAvailable is false, balance is 0, and take and give do
 * nothing.
 */
package com.norsavo.phoenixshop.economy.providers;

import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.economy.CurrencyProvider;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerScheduler;
import com.norsavo.phoenixshop.util.ItemMatch;
import com.norsavo.phoenixshop.util.Materials;
import com.norsavo.phoenixshop.util.Text;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ItemCurrencyProvider extends PlayerBoundProvider {

    private final String itemData;
    private final String material;
    private final MatchRule matchRule;
    private final String displayName;

    /** The item a purchase demands, deserialized from its saved form the first time needed. */
    private ItemStack stored;
    /**
     * Marks that fromData has already tried, whether or not it got an item, so empty or unreadable
     * data is not deserialized again.
     */
    private boolean read;

    public ItemCurrencyProvider(ServerScheduler scheduler, String itemData, String material, MatchRule matchRule, String displayName) {
        super(scheduler);
        // Null arguments become empty strings and the EXACT rule, so later isEmpty calls and
        // matching never see null.
        this.itemData = itemData == null ? "" : itemData;
        this.material = material == null ? "" : material;
        this.matchRule = matchRule == null ? MatchRule.EXACT : matchRule;
        this.displayName = displayName == null ? "" : displayName;
    }

    @Override
    public boolean isAvailable() {
        // An unknown material or an unreadable item makes the currency unusable.
        return prototype() != null;
    }

    @Override
    protected double balanceOf(Player online) {
        ItemStack wanted = prototype();
        if (wanted == null) {
            return 0;
        }
        int held = 0;
        for (ItemStack stack : online.getInventory().getContents()) {
            if (ItemMatch.matches(wanted, stack, matchRule)) {
                // Adds the full size of each matching stack, e.g. stacks of 64 and 10 give a
                // balance of 74.
                held += stack.getAmount();
            }
        }
        return held;
    }

    @Override
    protected void takeFrom(Player online, double amount) {
        ItemStack wanted = prototype();
        if (wanted == null) {
            return;
        }
        // With a charge of 70 and those stacks, the first slot gives 64 and is cleared, 6 are
        // left, and the second slot drops from 10 to 4.
        int left = (int) CurrencyProvider.up(amount);
        ItemStack[] contents = online.getInventory().getContents();
        for (int slot = 0; slot < contents.length && left > 0; slot++) {
            ItemStack stack = contents[slot];
            if (!ItemMatch.matches(wanted, stack, matchRule)) {
                continue;
            }
            int taken = Math.min(left, stack.getAmount());
            left -= taken;
            // A slot that is fully used is set to null rather than left holding a zero-size stack.
            if (stack.getAmount() == taken) {
                online.getInventory().setItem(slot, null);
            } else {
                stack.setAmount(stack.getAmount() - taken);
            }
        }
    }

    @Override
    protected void giveTo(Player online, double amount) {
        ItemStack wanted = prototype();
        if (wanted == null) {
            return;
        }
        // A payout of 130 of an item that stacks to 64 is added as batches of 64, 64 and 2.
        int left = (int) CurrencyProvider.down(amount);
        while (left > 0) {
            ItemStack batch = wanted.clone();
            int size = Math.min(left, batch.getMaxStackSize());
            batch.setAmount(size);
            left -= size;
            // addItem returns the part of a batch that did not fit, and that part is dropped on
            // the ground at the player's location.
            for (ItemStack overflow : online.getInventory().addItem(batch).values()) {
                online.getWorld().dropItemNaturally(online.getLocation(), overflow);
            }
        }
    }

    @Override
    public String format(double amount) {
        // Rounds up to the same count that charged() and takeFrom use.
        return CurrencyProvider.up(amount) + " " + name();
    }

    @Override
    public double charged(double amount) {
        // An item cannot be split, and a player never holds a fraction of one.
        return CurrencyProvider.up(amount);
    }

    @Override
    public double paid(double amount) {
        return CurrencyProvider.down(amount);
    }

    /**
     * The item's chosen name, the item's own name when none is set, and finally the bare
     * material for an item that has none either.
     */
    public String name() {
        // Order: the configured name, then the item's own name, then the raw material string when
        // no item can be built.
        if (!displayName.isEmpty()) {
            return displayName;
        }
        ItemStack wanted = prototype();
        if (wanted == null) {
            return material;
        }
        return Text.itemName(wanted);
    }

    /**
     * The item a purchase demands: the saved item when there is one, and otherwise the
     * material alone.
     */
    private ItemStack prototype() {
        // A readable saved item wins even when a material name is also set.
        ItemStack saved = fromData();
        if (saved != null) {
            return saved;
        }
        ComplexMaterial parsed = Materials.parse(material);
        // An unknown material name gives no ComplexMaterial, and then prototype returns null.
        ItemStack item = parsed == null ? null : parsed.parseItem();
        if (item != null) {
            // The prototype is always a single item; giveTo sets the size of each batch it clones.
            item.setAmount(1);
        }
        return item;
    }

    /**
     * Synchronized so concurrent first calls deserialize only once. read is set before the work,
     * so a failed or empty attempt is not repeated.
     */
    private synchronized ItemStack fromData() {
        if (read) {
            // Callers get a clone, so changes to the returned stack never touch the cached one.
            return stored == null ? null : stored.clone();
        }
        read = true;
        if (itemData.isEmpty()) {
            return null;
        }
        List<ItemStack> saved = BukkitSerialization.deserializeListFromBase64(itemData);
        // Only the first item of the saved list is used.
        stored = saved == null || saved.isEmpty() ? null : saved.get(0);
        if (stored != null) {
            stored.setAmount(1);
        }
        return stored == null ? null : stored.clone();
    }
}
