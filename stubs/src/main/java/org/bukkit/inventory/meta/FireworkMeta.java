// Stand-in for the Bukkit API (org.bukkit.inventory.meta.FireworkMeta): a firework rocket, its effects and power.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {

    void addEffect(FireworkEffect effect);

    void addEffects(FireworkEffect... effects);

    List<FireworkEffect> getEffects();

    int getEffectsSize();

    boolean hasEffects();

    void clearEffects();

    int getPower();

    void setPower(int power);
}
