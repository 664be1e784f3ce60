/*
 * Wraps one ExcellentEconomy currency, named by currencyId, behind CurrencyProvider. Every call
 * fetches the hook afresh from the plugin's hook registry. Balance, take and give act only when
 * the OfflinePlayer is online; otherwise balance reads 0 and take and give do nothing, and
 * reachesOffline reports false to match. When the hook says the currency is not decimal, amounts
 * are rounded to whole units before they reach it: up when charging and down when paying.
 */
package com.norsavo.phoenixshop.economy.providers;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.CurrencyProvider;
import com.norsavo.phoenixshop.sdk.hooks.excellenteconomy.ExcellentEconomyHook;
import com.norsavo.phoenixshop.sdk.hooks.excellenteconomy.ExcellentEconomyHookProvider;

import lombok.RequiredArgsConstructor;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * An ExcellentEconomy currency, reached through its hook and only for online players.
 * Whether it stores a whole or a fractional balance is asked of the hook.
 */
@RequiredArgsConstructor
public class ExcellentEconomyProvider implements CurrencyProvider {

    private final PhoenixShop plugin;
    private final String currencyId;

    @Override
    public boolean isAvailable() {
        // The && short-circuits, so hook() is never asked about the currency while the hook is
        // disabled.
        return plugin.getHookRegistry().isHookEnabled(ExcellentEconomyHookProvider.class)
                && hook().hasCurrency(currencyId);
    }

    @Override
    public double balance(OfflinePlayer player) {
        Player online = player.getPlayer();
        // An offline player reads as holding nothing, so a balance check fails instead of reaching
        // the hook.
        return online == null ? 0 : hook().getBalance(online, currencyId);
    }

    @Override
    public void take(OfflinePlayer player, double amount) {
        Player online = player.getPlayer();
        if (online != null) {
            // For a whole-unit currency a price of 2.3 is withdrawn as 3, so the shop never takes
            // less than the price.
            hook().withdraw(online, currencyId, charged(amount));
        }
    }

    @Override
    public void give(OfflinePlayer player, double amount) {
        Player online = player.getPlayer();
        if (online != null) {
            // For a whole-unit currency 2.7 is deposited as 2, so the shop never pays more than
            // the amount.
            hook().deposit(online, currencyId, paid(amount));
        }
    }

    @Override
    public boolean reachesOffline() {
        return false;
    }

    @Override
    public String format(double amount) {
        // Formats the charged amount so the displayed price matches what take withdraws.
        return hook().format(currencyId, charged(amount));
    }

    @Override
    public double charged(double amount) {
        return isDecimal() ? amount : CurrencyProvider.up(amount);
    }

    @Override
    public double paid(double amount) {
        return isDecimal() ? amount : CurrencyProvider.down(amount);
    }

    private boolean isDecimal() {
        return hook().isDecimal(currencyId);
    }

    private ExcellentEconomyHook hook() {
        return plugin.getHookRegistry().getHook(ExcellentEconomyHook.class);
    }
}
