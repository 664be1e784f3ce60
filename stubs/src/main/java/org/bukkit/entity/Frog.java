// Stand-in for the Bukkit API (org.bukkit.entity.Frog).
package org.bukkit.entity;

public interface Frog extends LivingEntity {

    Variant getVariant();

    void setVariant(Variant variant);

    enum Variant {
        TEMPERATE,
        WARM,
        COLD
    }
}
