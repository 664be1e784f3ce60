// Stand-in for the Bukkit API (org.bukkit.inventory.meta.FireworkEffectMeta): a firework star and its effect.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkEffectMeta extends ItemMeta {

    void setEffect(FireworkEffect effect);

    boolean hasEffect();

    FireworkEffect getEffect();
}
