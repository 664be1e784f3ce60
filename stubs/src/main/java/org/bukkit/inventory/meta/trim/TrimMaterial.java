// Stand-in for the Bukkit API (org.bukkit.inventory.meta.trim.TrimMaterial): the armour trim materials.
package org.bukkit.inventory.meta.trim;

import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface TrimMaterial extends Keyed {

    TrimMaterial QUARTZ = of("quartz");
    TrimMaterial IRON = of("iron");
    TrimMaterial NETHERITE = of("netherite");
    TrimMaterial REDSTONE = of("redstone");
    TrimMaterial COPPER = of("copper");
    TrimMaterial GOLD = of("gold");
    TrimMaterial EMERALD = of("emerald");
    TrimMaterial DIAMOND = of("diamond");
    TrimMaterial LAPIS = of("lapis");
    TrimMaterial AMETHYST = of("amethyst");
    TrimMaterial RESIN = of("resin");

    static List<TrimMaterial> values() {
        return List.of(QUARTZ, IRON, NETHERITE, REDSTONE, COPPER, GOLD, EMERALD, DIAMOND, LAPIS, AMETHYST, RESIN);
    }

    private static TrimMaterial of(String key) {
        NamespacedKey namespacedKey = NamespacedKey.minecraft(key);
        return () -> namespacedKey;
    }
}
