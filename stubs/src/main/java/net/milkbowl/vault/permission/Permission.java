// Stand-in for Vault's permission service (net.milkbowl.vault.permission.Permission).
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;

/** A permission service registered with the server's services manager. */
public interface Permission {
    /** Grants the node; a null world means every world. */
    boolean playerAdd(String world, OfflinePlayer player, String node);

    boolean playerRemove(String world, OfflinePlayer player, String node);
}
