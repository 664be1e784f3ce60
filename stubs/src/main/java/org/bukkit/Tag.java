// Stand-in for the Bukkit API (org.bukkit.Tag): the material tags PhoenixShop reads.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {

    Tag<Material> SHULKER_BOXES = MaterialTag.of("shulker_boxes", material -> material.name().endsWith("SHULKER_BOX"));

    boolean isTagged(T item);

    Set<T> getValues();

    /** A material tag whose members are picked by a rule on their names. */
    final class MaterialTag implements Tag<Material> {

        private final NamespacedKey key;
        private final Set<Material> values = EnumSet.noneOf(Material.class);

        private MaterialTag(String key, java.util.function.Predicate<Material> rule) {
            this.key = NamespacedKey.minecraft(key);
            for (Material material : Material.values()) {
                if (rule.test(material)) {
                    values.add(material);
                }
            }
        }

        static MaterialTag of(String key, java.util.function.Predicate<Material> rule) {
            return new MaterialTag(key, rule);
        }

        @Override
        public boolean isTagged(Material item) {
            return values.contains(item);
        }

        @Override
        public Set<Material> getValues() {
            return values;
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }
    }
}
