// Stand-in for the Bukkit API (org.bukkit.inventory.meta.trim.TrimPattern): the armour trim patterns.
package org.bukkit.inventory.meta.trim;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface TrimPattern extends Keyed {

    static List<TrimPattern> values() {
        List<TrimPattern> patterns = new ArrayList<>();
        for (String name : new String[] {"sentry", "dune", "coast", "wild", "ward", "eye", "vex", "tide", "snout", "rib", "spire",
                "wayfinder", "shaper", "silence", "raiser", "host", "flow", "bolt"}) {
            NamespacedKey key = NamespacedKey.minecraft(name);
            patterns.add(() -> key);
        }
        return patterns;
    }
}
