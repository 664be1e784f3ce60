// Stand-in for the Bukkit API (org.bukkit.inventory.Recipe): a recipe and the stack it makes.
package org.bukkit.inventory;

public interface Recipe {

    ItemStack getResult();
}
