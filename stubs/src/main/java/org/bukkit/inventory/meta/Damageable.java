// Stand-in for the Bukkit API (org.bukkit.inventory.meta.Damageable): an item that takes damage.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {

    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);

    boolean hasMaxDamage();

    int getMaxDamage();
}
