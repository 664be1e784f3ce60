/*
 * A persisted shop transaction row whose item stacks are kept as one Base64 string in itemData.
 * setStacks encodes the stacks and clears a transient decode cache. getStacks decodes on demand,
 * caches the result against the exact string it came from, and hands out scaled copies, so callers
 * never change the cached stacks. The lock field is transient, carries no column annotation, and
 * is only handed back through getLock.
 */
package com.norsavo.phoenixshop.storage.models;

import com.norsavo.phoenixshop.lib.common.services.services.database.context.ModelIdentifier;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseField;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.DatabaseTable;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.MediumText;
import com.norsavo.phoenixshop.lib.common.services.services.database.context.annotations.keys.PrimaryKey;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitSerialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.inventory.ItemStack;

@DatabaseTable(name = "%prefix%_transactions")
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
public class Transaction implements ModelIdentifier {

    public static final String ITEM_CURRENCY = "item:";

    private transient Object lock;

    @PrimaryKey
    @DatabaseField(autoIncrement = true)
    private int id;

    @DatabaseField
    private String playerUuid;

    @DatabaseField
    private String playerName;

    @DatabaseField
    private String shop;

    @DatabaseField
    private String item;

    @MediumText
    @DatabaseField(size = Integer.MAX_VALUE)
    private String itemData;

    @DatabaseField
    private String kind;

    @DatabaseField
    private int amount;

    @DatabaseField
    private int itemCount;

    @DatabaseField
    private double price;

    @DatabaseField
    private String currency;

    @DatabaseField
    private long timestamp;

    @DatabaseField
    private boolean reverted;

    @DatabaseField
    private String source;

    /**
     * Holds the last decode, read and replaced atomically; it has no getter, so only getStacks and
     * setStacks touch it.
     */
    @Getter(AccessLevel.NONE)
    private final transient AtomicReference<Decoded> decoded = new AtomicReference<>();

    public void setStacks(List<ItemStack> stacks) {
        // Null or empty input stores the empty string, which getStacks reads back as an empty list
        // without decoding.
        this.itemData = stacks == null || stacks.isEmpty() ? ""
                : BukkitSerialization.serializeListToBase64(stacks);
        // Clearing the cache here keeps a later getStacks from returning stacks decoded from the
        // old data.
        this.decoded.set(null);
    }

    public List<ItemStack> getStacks() {
        String data = this.itemData;
        if (data == null || data.isEmpty())
            return Collections.emptyList();
        Decoded entry = this.decoded.get();
        // cached decode is reused only while it was made from this exact data instance
        if (entry == null || entry.data != data) {
            try {
                entry = new Decoded(data, BukkitSerialization.deserializeListFromBase64(data));
            } catch (Exception ex) {
                // A failed decode is cached with null stacks, so the same bad string yields an
                // empty list and is not decoded again on every call.
                entry = new Decoded(data, null);
            }
            this.decoded.set(entry);
        }
        // The clones are scaled, not the cached stacks, because scaled changes the amount in
        // place.
        return entry.stacks == null ? Collections.emptyList() : scaled(clones(entry.stacks), this.itemCount);
    }

    /**
     * Drops null entries. When exactly one stack is left and itemCount is positive, its amount is
     * set to itemCount, e.g. one stack of 64 with itemCount 128 becomes 128. Several stacks, or an
     * itemCount of 0 or below, are returned unchanged.
     */
    public static List<ItemStack> scaled(List<ItemStack> read, int itemCount) {
        List<ItemStack> stacks = new ArrayList<>(read.size());
        for (ItemStack stack : read) {
            if (stack != null)
                stacks.add(stack);
        }
        if (stacks.size() == 1 && itemCount > 0 && stacks.get(0).getAmount() != itemCount)
            stacks.get(0).setAmount(itemCount);
        return stacks;
    }

    private List<ItemStack> clones(List<ItemStack> source) {
        List<ItemStack> clones = new ArrayList<>(source.size());
        for (ItemStack stack : source)
            clones.add(stack == null ? null : stack.clone());
        return clones;
    }

    @Override
    public Object getLock() {
        return this.lock;
    }

    private static final class Decoded {

        private final String data;
        private final List<ItemStack> stacks;

        private Decoded(String data, List<ItemStack> stacks) {
            this.data = data;
            this.stacks = stacks;
        }
    }
}
