// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ArmorMeta): armour and its trim.
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

public interface ArmorMeta extends ItemMeta {

    boolean hasTrim();

    ArmorTrim getTrim();

    void setTrim(ArmorTrim trim);
}
