/*
 * Uses VotingPlugin points as a currency through the VotingPlugin hook, moving whole points
 * rounded with CurrencyProvider.up and down. take removes points on the calling thread. give
 * checks availability, then hands the addition to an async task whose failure is only logged.
 */
package com.norsavo.phoenixshop.economy.providers;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.CurrencyProvider;
import com.norsavo.phoenixshop.sdk.hooks.votingplugin.VotingPluginHook;
import com.norsavo.phoenixshop.sdk.hooks.votingplugin.VotingPluginHookProvider;

import lombok.RequiredArgsConstructor;

import org.bukkit.OfflinePlayer;

@RequiredArgsConstructor
public class VotingPluginProvider implements CurrencyProvider {

    private final PhoenixShop plugin;

    @Override
    public boolean isAvailable() {
        return plugin.getHookRegistry().isHookEnabled(VotingPluginHookProvider.class);
    }

    @Override
    public double balance(OfflinePlayer player) {
        return hook().getPoints(player);
    }

    @Override
    public void take(OfflinePlayer player, double amount) {
        hook().removePoints(player, (int) CurrencyProvider.up(amount));
    }

    @Override
    public void give(OfflinePlayer player, double amount) {
        int points = (int) CurrencyProvider.down(amount);
        // When rounding leaves zero or fewer points, give returns before the availability check,
        // so nothing is thrown or scheduled.
        if (points <= 0) return;
        if (!isAvailable()) {
            // Thrown on the calling thread, so the caller learns of an unavailable hook before
            // anything is queued.
            throw new IllegalStateException("VotingPlugin is not available, so " + points
                    + " vote points could not be paid to " + player.getUniqueId());
        }
        // The hook is looked up here, before the task is scheduled, and the task uses that
        // instance.
        VotingPluginHook hook = hook();
        plugin.getScheduler().runAsync(() -> {
            try {
                hook.addPoints(player, points);
            } catch (RuntimeException ex) {
                plugin.getLogger().error("VotingPlugin did not pay " + points + " vote points to "
                        + player.getName() + " (" + player.getUniqueId() + ")", ex);
            }
        });
    }

    @Override
    public String format(double amount) {
        // Shows the up-rounded amount, the same figure charged reports.
        return CurrencyProvider.up(amount) + " Vote Tokens";
    }

    @Override
    public double charged(double amount) {
        return CurrencyProvider.up(amount);
    }

    @Override
    public double paid(double amount) {
        return CurrencyProvider.down(amount);
    }

    private VotingPluginHook hook() {
        return plugin.getHookRegistry().getHook(VotingPluginHook.class);
    }
}
