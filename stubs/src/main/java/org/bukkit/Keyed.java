// Stand-in for the Bukkit API (org.bukkit.Keyed): only the members PhoenixShop and XSeries call.
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
