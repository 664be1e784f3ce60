// Stand-in for the Bukkit API (org.bukkit.material.FlowerPot): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.material;

public class FlowerPot extends MaterialData {

    public FlowerPot() {
        super(org.bukkit.Material.FLOWER_POT);
    }
}
