// Stand-in for the Bukkit API (org.bukkit.block.Barrel).
package org.bukkit.block;

public interface Barrel extends Container, Lidded {
}
