package com.norsavo.phoenixshop.economy;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.OfflinePlayer;

/**
 * A purchase currency, whatever it draws from.
 * <p>
 * Providers that move in whole units say what they really take and pay through
 * {@link #charged(double)} and {@link #paid(double)}.
 */
public interface CurrencyProvider {

    /**
     * Tolerance for rounding to whole units, so that 2.0000001 still counts as 2 and not 3.
     */
    double EPSILON = 1.0E-6D;

    /**
     * Whether this currency can be used right now.
     */
    boolean isAvailable();

    double balance(OfflinePlayer player);

    void take(OfflinePlayer player, double amount);

    void give(OfflinePlayer player, double amount);

    /**
     * Whether {@link #balance}, {@link #take} and {@link #give} act on a player who is
     * not online.
     */
    default boolean reachesOffline() {
        return true;
    }

    /**
     * The balance as a future; by default it is read at once.
     */
    default CompletableFuture<Double> balanceAsync(OfflinePlayer player) {
        return CompletableFuture.completedFuture(balance(player));
    }

    /**
     * Takes a charge, as a future; by default it is taken at once.
     */
    default CompletableFuture<Boolean> takeAsync(OfflinePlayer player, double amount) {
        // Reports success without checking; the synchronous take gives no result to check.
        take(player, amount);
        return CompletableFuture.completedFuture(true);
    }

    /**
     * Pays, as a future; by default it is paid at once.
     */
    default CompletableFuture<Boolean> giveAsync(OfflinePlayer player, double amount) {
        // Reports success without checking; the synchronous give gives no result to check.
        give(player, amount);
        return CompletableFuture.completedFuture(true);
    }

    /**
     * Whether the plugin behind this currency can label a movement with a reason and a detail.
     */
    default boolean labels() {
        return false;
    }

    /**
     * Runs {@code action}, a movement of this currency, labelled with {@code reason},
     * {@code detail} and {@code actor} where the plugin supports it, and returns what
     * {@code action} returns; by default the movement runs unlabelled.
     */
    default <T> T labelled(String reason, String detail, String actor, Supplier<T> action) {
        return action.get();
    }

    /**
     * How a price reads to the player, e.g. {@code 1250 XP} or {@code 40 Levels}.
     */
    String format(double amount);

    /**
     * What is really taken for {@code amount}.
     */
    default double charged(double amount) {
        return amount;
    }

    /**
     * What is really paid out for {@code amount}.
     */
    default double paid(double amount) {
        return amount;
    }

    /**
     * The smallest whole number not below {@code amount}, within {@link #EPSILON}.
     */
    static long up(double amount) {
        // Example: 3.2 gives 4, while 3.0000004 gives 3 because the tolerance absorbs the float
        // noise.
        return (long) Math.ceil(amount - EPSILON);
    }

    /**
     * The largest whole number not above {@code amount}, within {@link #EPSILON}.
     */
    static long down(double amount) {
        // Example: 3.8 gives 3, while 2.9999996 gives 3 because the tolerance absorbs the float
        // noise.
        return (long) Math.floor(amount + EPSILON);
    }
}
