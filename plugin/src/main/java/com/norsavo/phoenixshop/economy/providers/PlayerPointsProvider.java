/*
 * Moves whole PlayerPoints through the PlayerPoints hook, which is fetched from the hook registry
 * on each call. take rounds with CurrencyProvider.up and give with CurrencyProvider.down before
 * casting to int. charged and paid report those same roundings, so the amounts a caller quotes
 * match what is moved.
 */
package com.norsavo.phoenixshop.economy.providers;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.CurrencyProvider;
import com.norsavo.phoenixshop.sdk.hooks.playerpoints.PlayerPointsHook;
import com.norsavo.phoenixshop.sdk.hooks.playerpoints.PlayerPointsHookProvider;

import lombok.RequiredArgsConstructor;

import org.bukkit.OfflinePlayer;

@RequiredArgsConstructor
public class PlayerPointsProvider implements CurrencyProvider {

    private final PhoenixShop plugin;

    @Override
    public boolean isAvailable() {
        return plugin.getHookRegistry().isHookEnabled(PlayerPointsHookProvider.class);
    }

    @Override
    public double balance(OfflinePlayer player) {
        return hook().look(player);
    }

    @Override
    public void take(OfflinePlayer player, double amount) {
        hook().take(player, (int) CurrencyProvider.up(amount));
    }

    @Override
    public void give(OfflinePlayer player, double amount) {
        hook().give(player, (int) CurrencyProvider.down(amount));
    }

    @Override
    public String format(double amount) {
        // Formats the up-rounded amount, the same figure charged reports, followed by the currency
        // label.
        return CurrencyProvider.up(amount) + " PlayerPoints";
    }

    @Override
    public double charged(double amount) {
        return CurrencyProvider.up(amount);
    }

    @Override
    public double paid(double amount) {
        return CurrencyProvider.down(amount);
    }

    private PlayerPointsHook hook() {
        return plugin.getHookRegistry().getHook(PlayerPointsHook.class);
    }
}
