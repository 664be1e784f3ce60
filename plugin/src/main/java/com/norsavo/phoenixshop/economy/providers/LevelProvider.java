/*
 * Uses the player's XP levels as currency. Balance is the current level. Taking lowers the level
 * by the rounded-up amount but never below zero, and giving adds the rounded-down amount through
 * giveExpLevels. Levels are always available. format uses the singular form for exactly one level.
 */
package com.norsavo.phoenixshop.economy.providers;

import com.norsavo.phoenixshop.economy.CurrencyProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerScheduler;

import org.bukkit.entity.Player;

/**
 * The player's XP levels, in whole levels and never taken below zero.
 */
public class LevelProvider extends PlayerBoundProvider {

    public LevelProvider(ServerScheduler scheduler) {
        super(scheduler);
    }

    @Override
    public boolean isAvailable() {
        // Levels ship with the server and need no plugin behind them.
        return true;
    }

    @Override
    protected double balanceOf(Player online) {
        return online.getLevel();
    }

    @Override
    protected void takeFrom(Player online, double amount) {
        // At level 3, a charge of 4.5 rounds up to 5, and max(0, -2) leaves the player at level 0.
        online.setLevel(Math.max(0, online.getLevel() - (int) CurrencyProvider.up(amount)));
    }

    @Override
    protected void giveTo(Player online, double amount) {
        // A payout of 2.9 adds 2 levels.
        online.giveExpLevels((int) CurrencyProvider.down(amount));
    }

    @Override
    public String format(double amount) {
        long levels = CurrencyProvider.up(amount);
        // 1 reads as "1 Level"; 0 and 2 read as "0 Levels" and "2 Levels".
        return levels + (levels == 1 ? " Level" : " Levels");
    }

    @Override
    public double charged(double amount) {
        return CurrencyProvider.up(amount);
    }

    @Override
    public double paid(double amount) {
        return CurrencyProvider.down(amount);
    }
}
