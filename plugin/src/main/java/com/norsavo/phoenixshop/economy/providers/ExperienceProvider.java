/*
 * Uses the player's total XP points as currency. Balance reads the total through the Experience
 * helper. Taking sets a new total equal to the current total minus the rounded-up amount. Giving
 * goes through giveExp with the rounded-down amount. format, charged and paid use the same
 * rounding, so the price shown is the price taken.
 */
package com.norsavo.phoenixshop.economy.providers;

import com.norsavo.phoenixshop.economy.CurrencyProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.components.ServerScheduler;
import com.norsavo.phoenixshop.util.Experience;

import org.bukkit.entity.Player;

/**
 * The player's raw XP points, in whole points.
 */
public class ExperienceProvider extends PlayerBoundProvider {

    public ExperienceProvider(ServerScheduler scheduler) {
        super(scheduler);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    protected double balanceOf(Player online) {
        return Experience.total(online);
    }

    @Override
    protected void takeFrom(Player online, double amount) {
        // A charge of 10.2 takes 11 points, written back as the new total.
        Experience.set(online, Experience.total(online) - (int) CurrencyProvider.up(amount));
    }

    @Override
    protected void giveTo(Player online, double amount) {
        // A payout of 10.8 gives 10 points.
        online.giveExp((int) CurrencyProvider.down(amount));
    }

    @Override
    public String format(double amount) {
        return CurrencyProvider.up(amount) + " XP";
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
