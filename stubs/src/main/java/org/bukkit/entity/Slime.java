// Stand-in for the Bukkit API (org.bukkit.entity.Slime).
package org.bukkit.entity;

public interface Slime extends LivingEntity {

    int getSize();

    void setSize(int size);
}
