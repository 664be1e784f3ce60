// Stand-in for the Vault plug-in: registers an in-memory economy and permission service with the
// server's services manager, as an economy and a permissions plug-in would behind Vault.
package net.milkbowl.vault;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.StandIns;

/**
 * Balances start at {@code starting-balance} of its config.yml (0 by default) and are kept per
 * player in memory; a withdrawal larger than the balance is refused.
 */
public class Vault extends JavaPlugin {
    private final Bank bank = new Bank();
    private final Permissions permissions = new Permissions();

    @Override
    public void onEnable() {
        bank.startingBalance = StandIns.config(this).getDouble("starting-balance", 0);
        getServer().getServicesManager().register(Economy.class, bank, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Permission.class, permissions, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregisterAll(this);
    }

    private static final class Bank implements Economy {
        private final Map<UUID, Double> balances = new HashMap<>();
        private double startingBalance;

        @Override
        public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) return new EconomyResponse(0, balance, false, "Cannot deposit negative funds");
            balances.put(player.getUniqueId(), balance + amount);
            return new EconomyResponse(amount, balance + amount, true, null);
        }

        @Override
        public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount < 0) return new EconomyResponse(0, balance, false, "Cannot withdraw negative funds");
            if (amount > balance) return new EconomyResponse(0, balance, false, "Insufficient funds");
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, true, null);
        }

        @Override
        public synchronized double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), startingBalance);
        }

        @Override
        public String format(double amount) {
            return "$" + new DecimalFormat("#,##0.00").format(amount);
        }
    }

    /** Granted nodes are kept per player and set on the player's attachment while online. */
    private final class Permissions implements Permission {
        private final Map<UUID, Set<String>> granted = new HashMap<>();
        private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();

        @Override
        public synchronized boolean playerAdd(String world, OfflinePlayer player, String node) {
            boolean added = granted.computeIfAbsent(player.getUniqueId(), id -> new HashSet<>()).add(node);
            attachment(player, node, true);
            return added;
        }

        @Override
        public synchronized boolean playerRemove(String world, OfflinePlayer player, String node) {
            boolean removed = granted.getOrDefault(player.getUniqueId(), Set.of()).remove(node);
            attachment(player, node, false);
            return removed;
        }

        private void attachment(OfflinePlayer player, String node, boolean add) {
            Player online = player.getPlayer();
            if (online == null) return;
            PermissionAttachment attachment = attachments.computeIfAbsent(player.getUniqueId(), id -> online.addAttachment(Vault.this));
            if (add) attachment.setPermission(node, true);
            else attachment.unsetPermission(node);
        }
    }
}
