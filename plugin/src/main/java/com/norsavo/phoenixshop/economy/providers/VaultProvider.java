/*
 * Passes balances, payments and formatting straight to the Vault hook. The currency counts as
 * available only when the hook is enabled and an economy is present. charged and paid round to two
 * decimals, up and down.
 */
package com.norsavo.phoenixshop.economy.providers;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.CurrencyProvider;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHook;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHookProvider;

import lombok.RequiredArgsConstructor;

import org.bukkit.OfflinePlayer;

@RequiredArgsConstructor
public class VaultProvider implements CurrencyProvider {

    private final PhoenixShop plugin;

    @Override
    public boolean isAvailable() {
        return plugin.getHookRegistry().isHookEnabled(VaultHookProvider.class) && hook().isEconomyAvailable();
    }

    @Override
    public double balance(OfflinePlayer player) {
        return hook().getBalance(player);
    }

    @Override
    public void take(OfflinePlayer player, double amount) {
        hook().remMoney(player, amount);
    }

    @Override
    public void give(OfflinePlayer player, double amount) {
        hook().addMoney(player, amount);
    }

    @Override
    public String format(double amount) {
        return hook().format(amount);
    }

    @Override
    public double charged(double amount) {
        // Rounds up to the cent. The small subtraction keeps an exact value such as 1.23, whose
        // product may come out as 123.00000001, from becoming 1.24, while 1.231 still becomes
        // 1.24.
        return Math.ceil(amount * 100d - 1.0E-6) / 100d;
    }

    @Override
    public double paid(double amount) {
        // Rounds down to the cent; the epsilon keeps a product of 122.99999999 at 1.23, and 1.239
        // pays 1.23.
        return Math.floor(amount * 100d + 1.0E-6) / 100d;
    }

    private VaultHook hook() {
        return plugin.getHookRegistry().getHook(VaultHook.class);
    }
}
