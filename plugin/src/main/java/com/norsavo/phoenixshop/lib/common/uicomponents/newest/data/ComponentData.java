/*
 * Describes the item shown for a UI component: an item stack, a translatable title and
 * description, and a deprecated slot index. Apart from setItem it is used as a value: the with
 * methods return modified copies built on clone, which copies the item stack but shares the
 * Translatable objects.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.data;

import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

@Getter
@AllArgsConstructor
public class ComponentData {
    @Deprecated private int slot;
    @Setter private ItemStack item;
    private final Translatable title;
    private final Translatable description;

    /**
     * Placeholder defaults: a barrier item, an undefined title and an empty description, with slot
     * left at 0.
     */
    public ComponentData() {
        this.item = new ItemStack(Material.BARRIER);
        this.title = Translatable.undefined();
        this.description = Translatable.empty();
    }

    @Deprecated
    public ComponentData(int slot, Material material, String title, List<String> description) {
        this.slot = slot;
        this.item = new ItemStack(material);
        this.title = Translatable.literal(title);
        this.description = Translatable.literal(description);
    }

    @Deprecated
    public ComponentData(int slot, Material material, Translatable title, Translatable description) {
        this.slot = slot;
        this.item = new ItemStack(material);
        this.title = title;
        this.description = description;
    }

    /**
     * Keeps the given item as passed, without copying it, unlike withItem.
     */
    public ComponentData(int slot, ItemStack item, String title, List<String> description) {
        this.slot = slot;
        this.item = item;
        this.title = Translatable.literal(title);
        this.description = Translatable.literal(description);
    }

    /**
     * Slot is left at 0.
     */
    public ComponentData(Material material, Translatable title, Translatable description) {
        this.item = new ItemStack(material);
        this.title = title;
        this.description = description;
    }

    @Override
    public ComponentData clone() {
        return new ComponentData(slot, item == null ? null : item.clone(), title, description);
    }

    @Deprecated
    public ComponentData withSlot(int slot) {
        ComponentData clone = clone();
        clone.slot = slot;
        return clone;
    }

    public ComponentData withItem(ItemStack item) {
        ComponentData clone = clone();
        // Copies the passed item, so later changes to the caller's stack do not reach the result.
        clone.item = item == null ? null : item.clone();
        return clone;
    }

    public ComponentData withTitle(Translatable title) {
        ComponentData clone = clone();
        // clone already copied the item, so this second construction reuses that copy instead of
        // copying again.
        return new ComponentData(clone.slot, clone.item, title, clone.description);
    }

    public ComponentData withDescription(Translatable description) {
        ComponentData clone = clone();
        return new ComponentData(clone.slot, clone.item, clone.title, description);
    }
}
