// Stand-in for Vault's economy service interface (net.milkbowl.vault.economy.Economy).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy registered with the server's services manager. */
public interface Economy {
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    double getBalance(OfflinePlayer player);

    String format(double amount);
}
