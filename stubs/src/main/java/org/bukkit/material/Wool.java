// Stand-in for the Bukkit API (org.bukkit.material.Wool): present so that XSeries, which names it, links; PhoenixShop does not call it.
package org.bukkit.material;

public class Wool extends MaterialData {

    public Wool() {
        super(org.bukkit.Material.WHITE_WOOL);
    }
}
