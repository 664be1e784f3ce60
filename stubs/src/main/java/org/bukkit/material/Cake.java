// Stand-in for the Bukkit API (org.bukkit.material.Cake): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.material;

public class Cake extends MaterialData {

    public Cake() {
        super(org.bukkit.Material.CAKE);
    }
}
