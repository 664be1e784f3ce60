// Stand-in for the Bukkit API (org.bukkit.Nameable).
package org.bukkit;

public interface Nameable {

    String getCustomName();

    void setCustomName(String name);
}
