/*
 * Base for currencies that can only be read or changed on an online Player. Subclasses supply
 * balanceOf, takeFrom and giveTo. This class resolves the OfflinePlayer and returns zero, false or
 * nothing when the player is offline. It also decides where the work runs. On a Folia server, when
 * the current thread doesn't own the player, the work goes through hop to the owning thread, and
 * the synchronous take and give don't wait for it.
 */
package com.norsavo.phoenixshop.economy.providers;

import com.norsavo.phoenixshop.economy.CurrencyProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerScheduler;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlayerBoundProvider implements CurrencyProvider {

    private final ServerScheduler scheduler;

    protected PlayerBoundProvider(ServerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected abstract double balanceOf(Player player);

    protected abstract void takeFrom(Player player, double amount);

    protected abstract void giveTo(Player player, double amount);

    @Override
    public final boolean reachesOffline() {
        return false;
    }

    @Override
    public double balance(OfflinePlayer player) {
        Player online = player.getPlayer();
        // Offline players count as having a balance of zero.
        return online == null ? 0d : balanceOf(online);
    }

    @Override
    public void take(OfflinePlayer player, double amount) {
        Player online = player.getPlayer();
        if (online == null) return;
        if (owns(online)) {
            takeFrom(online, amount);
        } else {
            hop(online, target -> { takeFrom(target, amount); return true; }, false);
        }
    }

    @Override
    public void give(OfflinePlayer player, double amount) {
        Player online = player.getPlayer();
        if (online == null) return;
        if (owns(online)) {
            giveTo(online, amount);
        } else {
            hop(online, target -> { giveTo(target, amount); return true; }, false);
        }
    }

    @Override
    public CompletableFuture<Double> balanceAsync(OfflinePlayer player) {
        Player online = player.getPlayer();
        if (online == null) return CompletableFuture.completedFuture(0d);
        if (owns(online)) return CompletableFuture.completedFuture(balanceOf(online));
        return hop(online, this::balanceOf, 0d);
    }

    @Override
    public CompletableFuture<Boolean> takeAsync(OfflinePlayer player, double amount) {
        Player online = player.getPlayer();
        if (online == null) return CompletableFuture.completedFuture(false);
        // Unlike take, takeAsync checks the balance first and completes with false instead of
        // charging when it falls short.
        if (owns(online)) return CompletableFuture.completedFuture(charge(online, amount));
        return hop(online, target -> charge(target, amount), false);
    }

    private boolean charge(Player target, double amount) {
        // The small tolerance lets a balance left just under the rounded charge by floating-point
        // error still pay: 9.9999999 + 0.000001 is at least 10.
        if (balanceOf(target) + 1.0E-6 < charged(amount)) return false;
        takeFrom(target, amount);
        return true;
    }

    @Override
    public CompletableFuture<Boolean> giveAsync(OfflinePlayer player, double amount) {
        Player online = player.getPlayer();
        if (online == null) return CompletableFuture.completedFuture(false);
        if (owns(online)) {
            giveTo(online, amount);
            return CompletableFuture.completedFuture(true);
        }
        return hop(online, target -> { giveTo(target, amount); return true; }, false);
    }

    private boolean owns(Player online) {
        // Work runs in place when there is no scheduler, when the server isn't Folia, or when this
        // thread already owns the player. hop is reached only when this returns false, so the
        // scheduler is never null there.
        return scheduler == null || !scheduler.isFolia() || scheduler.isOwnedByCurrentThread(online);
    }

    // Runs the work on the thread owning the player; yields absent if the player has left.
    private <T> CompletableFuture<T> hop(Player online, Function<Player, T> work, T absent) {
        return scheduler.supply(online, () -> online.isOnline() ? work.apply(online) : absent, absent);
    }
}
