/*
 * Lists armor trim materials, each giving a namespaced key.
 */
package com.norsavo.phoenixshop.lib.common.utils.inventory;

import java.util.Locale;

public enum ArmorTrimMaterial {
    QUARTZ,
    IRON,
    NETHERITE,
    REDSTONE,
    COPPER,
    GOLD,
    EMERALD,
    DIAMOND,
    LAPIS,
    AMETHYST,
    RESIN;

    /**
     * RESIN gives "minecraft:resin"; Locale.ROOT keeps it locale-independent.
     */
    public String getNamespace(){
        return "minecraft:" + name().toLowerCase(Locale.ROOT);
    }
}
