package com.norsavo.phoenixshop.crafting;

import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;

import org.bukkit.Material;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The identity of an item for the recipe graph, the price book and the money-loop audit: a vanilla
 * material, or a custom item known by its hook's {@code namespace:id}.
 */
@Getter
@EqualsAndHashCode(of = {"id", "custom"})
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class ItemKey {

    /** {@code namespace:id}; for a vanilla item the material's key, e.g. {@code minecraft:diamond}. */
    private final String id;
    /** True for an item recognised by a hook; it never equals the vanilla key of its material. */
    private final boolean custom;
    /** What the item is shown as; not part of its identity. */
    private final String name;

    public static ItemKey of(Material material) {
        return new ItemKey(material.getKey().toString(), false, StringUtil.humanize(material.name()));
    }

    /**
     * @param id   the hook's {@code namespace:id}
     * @param base the material the custom item is built on, named when the item has no name
     * @param name the item's display name
     */
    public static ItemKey custom(String id, Material base, String name) {
        return new ItemKey(id, true, name == null || name.isEmpty() ? StringUtil.humanize(base.name()) : name);
    }

    @Override
    public String toString() {
        return id;
    }
}
