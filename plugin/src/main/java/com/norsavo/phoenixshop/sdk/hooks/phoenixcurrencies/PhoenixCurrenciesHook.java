/*
 * Adapts the PhoenixCurrencies service to the shop's ServerHook contract, offering currency
 * lookup, balance queries and deposit, withdraw and set operations in both future-returning and
 * blocking forms. Every operation resolves the service through getService, which throws when the
 * API is unavailable. Blocking calls go through await, which waits at most 50 ms on the primary
 * server thread and returns null on timeout. Deposit and withdraw then pass the pending future to
 * settle, which reports failure and issues the opposite transaction if the original succeeds
 * later. Double amounts are turned into exact values by PhoenixCurrenciesAPI.toExact before they
 * reach the service.
 */
package com.norsavo.phoenixshop.sdk.hooks.phoenixcurrencies;

import com.norsavo.phoenixcurrencies.api.CurrenciesService;
import com.norsavo.phoenixcurrencies.api.Currency;
import com.norsavo.phoenixcurrencies.api.PhoenixCurrenciesAPI;
import com.norsavo.phoenixcurrencies.api.TransactionResult;
import com.norsavo.phoenixshop.sdk.platforms.server.hooks.ServerHook;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class PhoenixCurrenciesHook extends ServerHook {

    /**
     * Longest time the primary thread blocks on a pending service future before await gives up and
     * returns null; other threads block without a limit.
     */
    private static final long SERVER_THREAD_WAIT_MILLIS = 50L;

    protected PhoenixCurrenciesHook() {
        super();
    }

    @Override
    public void init() { }

    @Override
    public void load() { }

    @Override
    public void unload() { }

    @Override
    public void reload() {
        unload();
        load();
    }

    @Override
    public PhoenixCurrenciesHookProvider getProvider() {
        // The cast assumes the provider held by the superclass is a PhoenixCurrenciesHookProvider;
        // any other provider type fails here with ClassCastException.
        return (PhoenixCurrenciesHookProvider) super.getProvider();
    }

    /**
     * Availability is checked again on each call rather than cached, so callers get
     * IllegalStateException whenever PhoenixCurrencies is not available at that moment.
     */
    private CurrenciesService getService() {
        if (!PhoenixCurrenciesAPI.isAvailable())
            throw new IllegalStateException("PhoenixCurrencies not found or initialized.");

        return PhoenixCurrenciesAPI.get();
    }

    public Set<String> getCurrencyIds() {
        // LinkedHashSet keeps the order in which the service lists currencies and drops duplicate
        // ids.
        Set<String> ids = new LinkedHashSet<>();
        for (Currency currency : this.getService().getCurrencies())
            ids.add(currency.getId());

        return ids;
    }

    public boolean hasCurrency(String currencyId) {
        return this.getCurrency(currencyId) != null;
    }

    public Currency getCurrency(String currencyId) {
        // Null or empty ids return null before the service is touched, so hasCurrency, format,
        // isDecimal and getDecimals fall back to their defaults for them even when the API is
        // unavailable.
        if (currencyId == null || currencyId.isEmpty())
            return null;

        return this.getService().getCurrency(currencyId).orElse(null);
    }

    public Optional<BigDecimal> getCachedBalanceExact(OfflinePlayer player, String currencyId) {
        // Offline players get an empty result without a service call, so empty means either
        // offline or not cached.
        if (!player.isOnline()) return Optional.empty();
        return this.getService().getCachedBalanceExact(player.getUniqueId(), currencyId);
    }

    public CompletableFuture<BigDecimal> getBalanceExactAsync(OfflinePlayer player, String currencyId) {
        return this.getService().getBalanceExact(player.getUniqueId(), currencyId);
    }

    public CompletableFuture<Double> getBalanceAsync(OfflinePlayer player, String currencyId) {
        // Converting to double can lose precision for very large amounts or amounts with many
        // decimal places.
        return this.getBalanceExactAsync(player, currencyId).thenApply(BigDecimal::doubleValue);
    }

    public CompletableFuture<Boolean> hasAsync(OfflinePlayer player, String currencyId, BigDecimal amount) {
        return this.getService().has(player.getUniqueId(), currencyId, amount);
    }

    public CompletableFuture<Boolean> hasAsync(OfflinePlayer player, String currencyId, double amount) {
        return this.hasAsync(player, currencyId, PhoenixCurrenciesAPI.toExact(amount));
    }

    public CompletableFuture<Boolean> depositAsync(OfflinePlayer player, String currencyId, BigDecimal amount, String reason) {
        // succeeded only maps the TransactionResult to a boolean; an exceptional completion from
        // the service still surfaces through the returned future.
        return succeeded(this.getService().deposit(player.getUniqueId(), currencyId, amount, reason));
    }

    public CompletableFuture<Boolean> depositAsync(OfflinePlayer player, String currencyId, BigDecimal amount) {
        return this.depositAsync(player, currencyId, amount, this.reason());
    }

    public CompletableFuture<Boolean> depositAsync(OfflinePlayer player, String currencyId, double amount, String reason) {
        return this.depositAsync(player, currencyId, PhoenixCurrenciesAPI.toExact(amount), reason);
    }

    public CompletableFuture<Boolean> depositAsync(OfflinePlayer player, String currencyId, double amount) {
        return this.depositAsync(player, currencyId, amount, this.reason());
    }

    public CompletableFuture<Boolean> withdrawAsync(OfflinePlayer player, String currencyId, BigDecimal amount, String reason) {
        return succeeded(this.getService().withdraw(player.getUniqueId(), currencyId, amount, reason));
    }

    public CompletableFuture<Boolean> withdrawAsync(OfflinePlayer player, String currencyId, BigDecimal amount) {
        return this.withdrawAsync(player, currencyId, amount, this.reason());
    }

    public CompletableFuture<Boolean> withdrawAsync(OfflinePlayer player, String currencyId, double amount, String reason) {
        return this.withdrawAsync(player, currencyId, PhoenixCurrenciesAPI.toExact(amount), reason);
    }

    public CompletableFuture<Boolean> withdrawAsync(OfflinePlayer player, String currencyId, double amount) {
        return this.withdrawAsync(player, currencyId, amount, this.reason());
    }

    public CompletableFuture<Boolean> setBalanceAsync(OfflinePlayer player, String currencyId, BigDecimal amount) {
        // Always uses the default reason, because no overload takes one.
        return succeeded(this.getService().setBalance(player.getUniqueId(), currencyId, amount, this.reason()));
    }

    public CompletableFuture<Boolean> setBalanceAsync(OfflinePlayer player, String currencyId, double amount) {
        return this.setBalanceAsync(player, currencyId, PhoenixCurrenciesAPI.toExact(amount));
    }

    public BigDecimal getBalanceExact(OfflinePlayer player, String currencyId) {
        // Null comes from await giving up on the primary thread, so a slow lookup reads as a zero
        // balance rather than an error; a read that takes 60 ms on the server thread yields 0.
        BigDecimal balance = this.await(this.getBalanceExactAsync(player, currencyId));
        return balance == null ? BigDecimal.ZERO : balance;
    }

    public double getBalance(OfflinePlayer player, String currencyId) {
        return this.getBalanceExact(player, currencyId).doubleValue();
    }

    public boolean has(OfflinePlayer player, String currencyId, BigDecimal amount) {
        Boolean has = this.await(this.hasAsync(player, currencyId, amount));
        // A timeout or interrupt is treated the same as not having enough funds.
        return has != null && has;
    }

    public boolean has(OfflinePlayer player, String currencyId, double amount) {
        return this.has(player, currencyId, PhoenixCurrenciesAPI.toExact(amount));
    }

    public boolean deposit(OfflinePlayer player, String currencyId, BigDecimal amount, String reason) {
        UUID uuid = player.getUniqueId();
        // The operation is started before settle so that settle can both wait on this future and
        // keep watching it for a late success.
        CompletableFuture<TransactionResult> operation = this.getService().deposit(uuid, currencyId, amount, reason);
        // The supplier builds the opposite withdrawal lazily, so it is only sent if this deposit
        // succeeds after the wait ended.
        return this.settle(operation, () -> this.getService().withdraw(uuid, currencyId, amount, reason), "deposit", uuid, currencyId, amount);
    }

    public boolean deposit(OfflinePlayer player, String currencyId, BigDecimal amount) {
        return this.deposit(player, currencyId, amount, this.reason());
    }

    public boolean deposit(OfflinePlayer player, String currencyId, double amount) {
        return this.deposit(player, currencyId, amount, this.reason());
    }

    public boolean deposit(OfflinePlayer player, String currencyId, double amount, String reason) {
        return this.deposit(player, currencyId, PhoenixCurrenciesAPI.toExact(amount), reason);
    }

    public boolean withdraw(OfflinePlayer player, String currencyId, BigDecimal amount, String reason) {
        UUID uuid = player.getUniqueId();
        CompletableFuture<TransactionResult> operation = this.getService().withdraw(uuid, currencyId, amount, reason);
        // The compensating deposit is likewise only issued if this withdrawal succeeds after
        // settle stopped waiting.
        return this.settle(operation, () -> this.getService().deposit(uuid, currencyId, amount, reason), "withdrawal", uuid, currencyId, amount);
    }

    public boolean withdraw(OfflinePlayer player, String currencyId, BigDecimal amount) {
        return this.withdraw(player, currencyId, amount, this.reason());
    }

    public boolean withdraw(OfflinePlayer player, String currencyId, double amount) {
        return this.withdraw(player, currencyId, amount, this.reason());
    }

    public boolean withdraw(OfflinePlayer player, String currencyId, double amount, String reason) {
        return this.withdraw(player, currencyId, PhoenixCurrenciesAPI.toExact(amount), reason);
    }

    public boolean setBalance(OfflinePlayer player, String currencyId, BigDecimal amount) {
        // Unlike deposit and withdraw, a timed-out setBalance returns false with no reversal, so
        // the balance may still change afterwards.
        TransactionResult result = this.await(this.getService().setBalance(player.getUniqueId(), currencyId, amount, this.reason()));
        return result != null && result.isSuccess();
    }

    public boolean setBalance(OfflinePlayer player, String currencyId, double amount) {
        return this.setBalance(player, currencyId, PhoenixCurrenciesAPI.toExact(amount));
    }

    public String format(String currencyId, BigDecimal amount) {
        Currency currency = this.getCurrency(currencyId);
        // Unknown currencies fall back to plain notation without an exponent, so an amount of 1E+3
        // prints as "1000".
        return currency != null ? currency.format(amount) : amount.toPlainString();
    }

    public String format(String currencyId, double amount) {
        Currency currency = this.getCurrency(currencyId);
        // Unknown currencies use String.valueOf, which can print scientific notation, such as
        // 1.0E7 for ten million.
        return currency != null ? currency.format(amount) : String.valueOf(amount);
    }

    public boolean isDecimal(String currencyId) {
        Currency currency = this.getCurrency(currencyId);
        // Unknown currencies count as decimal, which matches the default of 2 returned by
        // getDecimals.
        return currency == null || currency.getDecimals() > 0;
    }

    public int getDecimals(String currencyId) {
        Currency currency = this.getCurrency(currencyId);
        // Negative decimal counts from the service clamp to 0, and unknown currencies default to
        // 2.
        return currency == null ? 2 : Math.max(0, currency.getDecimals());
    }

    private boolean settle(
            CompletableFuture<TransactionResult> operation,
            Supplier<CompletableFuture<TransactionResult>> reverse,
            String action,
            UUID uuid,
            String currencyId,
            BigDecimal amount) {
        // Null here only means await gave up after a timeout or interrupt; a failed future instead
        // throws CompletionException out of settle.
        TransactionResult result = this.await(operation);
        if (result != null) return result.isSuccess();

        // The server thread stopped waiting; undo the transaction if it still succeeds later.
        operation.whenComplete((late, error) -> {
            // Only a late success needs undoing; a late failure or error left no balance change to
            // reverse.
            if (error != null || late == null || !late.isSuccess()) return;

            // The reversal starts on whichever thread completes the original future; if it fails,
            // the change stays in place and only a warning is logged.
            reverse.get().whenComplete((reverted, exception) -> {
                if (exception != null || reverted == null || !reverted.isSuccess())
                    this.log("A PhoenixCurrencies " + action + " of " + amount.toPlainString() + " " + currencyId
                            + " for " + uuid + " finished after the server thread stopped waiting and could not"
                            + " be reversed (" + (exception != null ? exception : reverted) + ").");
            });
        });
        // The caller sees false even though the transaction may still go through and then be
        // reversed.
        return false;
    }

    private <T> T await(CompletableFuture<T> operation) {
        // Finished futures and calls from other threads use join, which blocks without a limit and
        // wraps failures in CompletionException.
        if (operation.isDone() || !Bukkit.isPrimaryThread()) return operation.join();

        try {
            return operation.get(SERVER_THREAD_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException exception) {
            return null;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that get cleared, so code further up can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException exception) {
            // Rewraps the cause so that failures reach callers as CompletionException, the same
            // type join throws on the other path.
            throw new CompletionException(exception.getCause());
        }
    }

    private static CompletableFuture<Boolean> succeeded(CompletableFuture<TransactionResult> operation) {
        // A null result counts as failure.
        return operation.thenApply(result -> result != null && result.isSuccess());
    }

    private void log(String message) {
        // Without a hook registry the warning is silently dropped.
        if (this.getHookRegistry() != null) this.getHookRegistry().getPlugin().getLogger().warn(message);
    }

    private String reason() {
        // The transaction reason is the owning plugin's name, or an empty string when no hook
        // registry is attached.
        return this.getHookRegistry() == null ? "" : this.getHookRegistry().getPlugin().getName();
    }
}
