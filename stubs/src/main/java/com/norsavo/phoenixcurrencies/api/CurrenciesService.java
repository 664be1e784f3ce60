// Stand-in for PhoenixCurrencies' service (com.norsavo.phoenixcurrencies.api.CurrenciesService).
package com.norsavo.phoenixcurrencies.api;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;

/**
 * Balances per player and currency, kept in memory; every operation completes at once. Unknown
 * currencies, negative amounts, amounts finer than the currency's decimals and overdrafts are
 * refused.
 */
public class CurrenciesService {
    private final Map<String, Currency> currencies;
    private final Map<String, Map<UUID, BigDecimal>> balances = new HashMap<>();

    public CurrenciesService(Map<String, Currency> currencies) {
        this.currencies = currencies;
    }

    public Collection<Currency> getCurrencies() {
        return currencies.values();
    }

    public Optional<Currency> getCurrency(String id) {
        return Optional.ofNullable(currencies.get(id));
    }

    /** Only online players' balances are held ready. */
    public Optional<BigDecimal> getCachedBalanceExact(UUID player, String currency) {
        if (Bukkit.getPlayer(player) == null || !currencies.containsKey(currency)) return Optional.empty();
        return Optional.of(balance(player, currency));
    }

    public CompletableFuture<BigDecimal> getBalanceExact(UUID player, String currency) {
        return CompletableFuture.completedFuture(balance(player, currency));
    }

    public CompletableFuture<Boolean> has(UUID player, String currency, BigDecimal amount) {
        return CompletableFuture.completedFuture(balance(player, currency).compareTo(amount) >= 0);
    }

    public CompletableFuture<TransactionResult> deposit(UUID player, String currency, BigDecimal amount, String reason) {
        return CompletableFuture.completedFuture(change(player, currency, amount, amount));
    }

    public CompletableFuture<TransactionResult> withdraw(UUID player, String currency, BigDecimal amount, String reason) {
        return CompletableFuture.completedFuture(change(player, currency, amount, amount.negate()));
    }

    public CompletableFuture<TransactionResult> setBalance(UUID player, String currency, BigDecimal amount, String reason) {
        return CompletableFuture.completedFuture(change(player, currency, amount, amount.subtract(balance(player, currency))));
    }

    private synchronized BigDecimal balance(UUID player, String currency) {
        return balances.getOrDefault(currency, Map.of()).getOrDefault(player, BigDecimal.ZERO);
    }

    private synchronized TransactionResult change(UUID player, String currency, BigDecimal amount, BigDecimal delta) {
        BigDecimal balance = balance(player, currency);
        Currency type = currencies.get(currency);
        if (type == null) return new TransactionResult(false, balance, "unknown currency " + currency);
        if (amount.signum() < 0 || amount.stripTrailingZeros().scale() > Math.max(0, type.getDecimals()))
            return new TransactionResult(false, balance, "invalid amount " + amount.toPlainString());
        BigDecimal after = balance.add(delta);
        if (after.signum() < 0) return new TransactionResult(false, balance, "insufficient funds");
        balances.computeIfAbsent(currency, id -> new HashMap<>()).put(player, after);
        return new TransactionResult(true, after, null);
    }
}
