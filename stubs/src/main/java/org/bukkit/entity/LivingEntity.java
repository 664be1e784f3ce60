// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity): only the members PhoenixShop calls.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity, Damageable, Attributable {

    double getEyeHeight();

    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);

    EntityEquipment getEquipment();

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    boolean isInvisible();

    void setInvisible(boolean invisible);

    boolean hasAI();

    void setAI(boolean ai);

    boolean isCollidable();

    int getArrowsInBody();

    void setArrowsInBody(int count);

    void setCollidable(boolean collidable);
}
