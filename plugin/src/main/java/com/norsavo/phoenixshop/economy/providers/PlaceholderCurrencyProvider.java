/*
 * Treats a placeholder as a currency balance and a pair of console commands as the way to move
 * money. balance fills the configured placeholder for an online player through the placeholder
 * hook and parses the text. take and give fill %player%, %amount% and %amount_int% into a command
 * that the plugin scheduler dispatches from the console. Reading needs an online player, so
 * offline reach is reported as false.
 */
package com.norsavo.phoenixshop.economy.providers;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.CurrencyProvider;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHook;
import com.norsavo.phoenixshop.sdk.hooks.placeholderapi.PlaceholderHookProvider;
import com.norsavo.phoenixshop.util.Amounts;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PlaceholderCurrencyProvider implements CurrencyProvider {

    private final PhoenixShop plugin;
    private final String balance;
    private final String takeCommand;
    private final String giveCommand;
    private final String displayName;

    public PlaceholderCurrencyProvider(PhoenixShop plugin, String balance, String takeCommand, String giveCommand, String displayName) {
        this.plugin = plugin;
        // Nulls become empty strings so later isEmpty and replace calls need no null checks; an
        // empty command makes take or give do nothing.
        this.balance = balance == null ? "" : balance;
        this.takeCommand = takeCommand == null ? "" : takeCommand;
        this.giveCommand = giveCommand == null ? "" : giveCommand;
        this.displayName = displayName == null ? "" : displayName;
    }

    @Override
    public boolean isAvailable() {
        return plugin.getHookRegistry().isHookEnabled(PlaceholderHookProvider.class);
    }

    @Override
    public boolean reachesOffline() {
        return false;
    }

    @Override
    public double balance(OfflinePlayer player) {
        Player online = player.getPlayer();
        if (online == null || !isAvailable()) return 0d;

        String filled = plugin.getHookRegistry().getHook(PlaceholderHook.class).setPlaceholders(balance, online);
        // Thousands separators are stripped before parsing, so a filled value of "1,234.5" is read
        // as 1234.5.
        return Amounts.parse(filled == null ? "" : filled.replace(",", "").trim());
    }

    @Override
    public void take(OfflinePlayer player, double amount) {
        run(takeCommand, player, amount);
    }

    @Override
    public void give(OfflinePlayer player, double amount) {
        run(giveCommand, player, amount);
    }

    @Override
    public String format(double amount) {
        return displayName.isEmpty() ? Amounts.format(amount) : Amounts.format(amount) + " " + displayName;
    }

    private void run(String command, OfflinePlayer player, double amount) {
        // A player the server has never seen can have no name, and without one %player% can't be
        // filled, so nothing is run.
        if (command.isEmpty() || player.getName() == null) return;

        String line = command
                .replace("%player%", player.getName())
                .replace("%amount%", Amounts.format(amount))
                .replace("%amount_int%", String.valueOf((long) Math.ceil(amount)));

        // The command line is built on the calling thread but dispatched later through the plugin
        // scheduler as the console sender.
        plugin.getScheduler().execute(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line));
    }
}
