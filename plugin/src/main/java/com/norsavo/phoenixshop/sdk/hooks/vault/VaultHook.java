/*
 * Fetches Vault's Economy and Permission services from the Bukkit services manager on load and
 * wraps them. Either service can be missing without the other. isEconomyAvailable and
 * isPermissionsAvailable report which ones are present, and the other methods throw
 * IllegalArgumentException through Preconditions when their service is null. unload drops both
 * references, and reload then looks them up again, which picks up a provider registered in the
 * meantime.
 */
package com.norsavo.phoenixshop.sdk.hooks.vault;

import com.google.common.base.Preconditions;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Hooks into the Vault plugin to provide economy and permissions.
 */
public class VaultHook extends ServerHook {
    /**
     * Null when no economy plugin has registered with Vault.
     */
    private Economy defaultEconomy;
    private Permission defaultPermissions;

    protected VaultHook() {

    }

    public void init() {

    }

    public void load() {
        // getRegistration gives the registration with the highest priority, or null when nothing
        // is registered.
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
        defaultEconomy = rsp != null ? rsp.getProvider() : null;

        RegisteredServiceProvider<Permission> perds = Bukkit.getServer().getServicesManager().getRegistration(Permission.class);
        defaultPermissions = perds != null ? perds.getProvider() : null;
    }

    public void unload() {
        if (defaultEconomy != null)
            defaultEconomy = null;
        if (defaultPermissions != null)
            defaultPermissions = null;

    }

    @Override
    public void reload() {
        unload();
        load();
    }

    @Override
    public VaultHookProvider getProvider() {
        return (VaultHookProvider) super.getProvider();
    }

    public boolean isEconomyAvailable() {
        return defaultEconomy != null;
    }

    public void addMoney(OfflinePlayer player, double amount) {
        Preconditions.checkArgument(defaultEconomy != null, "Vault not found or initialized.");
        // The player is looked up again by UUID through Bukkit before Vault receives it, as
        // getBalance and remMoney also do.
        defaultEconomy.depositPlayer(Bukkit.getOfflinePlayer(player.getUniqueId()), amount);
    }

    public void remMoney(OfflinePlayer player, double amount) {
        Preconditions.checkArgument(defaultEconomy != null, "Vault not found or initialized.");
        defaultEconomy.withdrawPlayer(Bukkit.getOfflinePlayer(player.getUniqueId()), amount);
    }

    public boolean hasMoney(OfflinePlayer player, double amount) {
        Preconditions.checkArgument(defaultEconomy != null, "Vault not found or initialized.");
        // Equal values count as enough, so a balance of 50.0 against an amount of 50.0 gives true.
        return getBalance(player) >= amount;
    }

    public double getBalance(OfflinePlayer player) {
        Preconditions.checkArgument(defaultEconomy != null, "Vault not found or initialized.");
        return defaultEconomy.getBalance(Bukkit.getOfflinePlayer(player.getUniqueId()));
    }

    public boolean isPermissionsAvailable() {
        return defaultPermissions != null;
    }

    public void addPermission(OfflinePlayer player, String node) {
        Preconditions.checkArgument(defaultPermissions != null, "No permissions plugin is registered with Vault.");
        // A null world asks Vault to apply the node globally rather than in a single world.
        defaultPermissions.playerAdd(null, player, node);
    }

    public void remPermission(OfflinePlayer player, String node) {
        Preconditions.checkArgument(defaultPermissions != null, "No permissions plugin is registered with Vault.");
        defaultPermissions.playerRemove(null, player, node);
    }

    public String format(double value) {
        Preconditions.checkArgument(defaultEconomy != null, "Vault not found or initialized.");
        // The registered economy plugin decides currency symbols and decimal places.
        return defaultEconomy.format(value);
    }
}
