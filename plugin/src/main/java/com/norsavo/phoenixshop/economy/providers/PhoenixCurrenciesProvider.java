/*
 * Wraps one PhoenixCurrencies currency, named by currencyId, behind CurrencyProvider. Every call
 * fetches the hook afresh from the registry. reachesOffline is not overridden, so it keeps the
 * default true, and calls pass the OfflinePlayer straight to the hook. The async methods hand off
 * to the hook's async calls, and the synchronous give is built on giveAsync. Amounts are rounded
 * to the currency's decimal places: up when charging and down when paying.
 */
package com.norsavo.phoenixshop.economy.providers;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.economy.CurrencyProvider;
import com.norsavo.phoenixshop.sdk.hooks.phoenixcurrencies.PhoenixCurrenciesHook;
import com.norsavo.phoenixshop.sdk.hooks.phoenixcurrencies.PhoenixCurrenciesHookProvider;

import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.bukkit.OfflinePlayer;

/**
 * A virtual PhoenixCurrencies currency, reached through its hook.
 */
@RequiredArgsConstructor
public class PhoenixCurrenciesProvider implements CurrencyProvider {

    private final PhoenixShop plugin;
    private final String currencyId;

    @Override
    public boolean isAvailable() {
        // Short-circuits, so hook() is not asked about the currency while the hook is disabled.
        return plugin.getHookRegistry().isHookEnabled(PhoenixCurrenciesHookProvider.class)
                && hook().hasCurrency(currencyId);
    }

    @Override
    public double balance(OfflinePlayer player) {
        return hook().getBalance(player, currencyId);
    }

    @Override
    public CompletableFuture<Double> balanceAsync(OfflinePlayer player) {
        return hook().getBalanceAsync(player, currencyId);
    }

    @Override
    public void take(OfflinePlayer player, double amount) {
        hook().withdraw(player, currencyId, charged(amount));
    }

    @Override
    public CompletableFuture<Boolean> takeAsync(OfflinePlayer player, double amount) {
        // Withdraws the charged amount, already rounded up to the currency's smallest unit.
        return hook().withdrawAsync(player, currencyId, charged(amount));
    }

    @Override
    public void give(OfflinePlayer player, double amount) {
        // Built on the async deposit; a result that is already done is joined so an exception
        // surfaces here, and a false result is logged.
        CompletableFuture<Boolean> paid = giveAsync(player, amount);
        // join on a future that has already failed throws a CompletionException to the caller of
        // give; a false result is only logged.
        if (paid.isDone()) {
            if (!Boolean.TRUE.equals(paid.join())) {
                plugin.getLogger().error("Could not pay " + paid(amount) + " " + currencyId
                        + " to " + player.getUniqueId() + " through PhoenixCurrencies.");
            }
            return;
        }
        // A deposit still pending is logged when it completes, with the exception when there is
        // one and null when the hook simply returned false.
        paid.whenComplete((success, error) -> {
            if (error != null || !Boolean.TRUE.equals(success)) {
                plugin.getLogger().error("Could not pay " + paid(amount) + " " + currencyId
                        + " to " + player.getUniqueId() + " through PhoenixCurrencies.", error);
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> giveAsync(OfflinePlayer player, double amount) {
        return hook().depositAsync(player, currencyId, paid(amount));
    }

    @Override
    public String format(double amount) {
        return hook().format(currencyId, charged(amount));
    }

    @Override
    public double charged(double amount) {
        double scale = scale();
        // With 2 decimals the scale is 100, so 1.234 becomes ceil(123.4 - EPSILON) = 124, which is
        // 1.24. EPSILON keeps a product that lands a hair above a whole number from rounding up a
        // whole extra unit.
        return Math.ceil(amount * scale - EPSILON) / scale;
    }

    @Override
    public double paid(double amount) {
        double scale = scale();
        // With 2 decimals, 1.239 becomes floor(123.9 + EPSILON) = 123, which is 1.23.
        return Math.floor(amount * scale + EPSILON) / scale;
    }

    /**
     * Ten to the power of the currency's decimal places, the number of smallest units
     * in one whole unit.
     */
    private double scale() {
        // A currency with 0 decimals gives a scale of 1, so charged and paid round to whole units.
        return Math.pow(10, hook().getDecimals(currencyId));
    }

    private PhoenixCurrenciesHook hook() {
        return plugin.getHookRegistry().getHook(PhoenixCurrenciesHook.class);
    }
}
