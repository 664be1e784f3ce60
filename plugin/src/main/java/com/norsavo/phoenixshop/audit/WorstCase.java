/*
 * Folds a shop item's price effects into one pair of prices that is best for the player, keeping
 * the causes for each side in first-seen order without repeats. An effect that moves both sides
 * counts only on the side where it helps the player.
 */
package com.norsavo.phoenixshop.audit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The most player-friendly prices a shop item's effects allow: only effects
 * that lower the buy price are combined into the buy side, and only effects
 * that raise the sell price into the sell side.
 */
@Getter
@AllArgsConstructor
public class WorstCase {

    private final double buyMultiplier;
    private final double sellMultiplier;
    private final double flatOff;

    private final List<String> buyCauses;
    private final List<String> sellCauses;

    public static WorstCase of(Collection<PriceEffect> effects) {
        Set<String> buyCauses = new LinkedHashSet<>();
        Set<String> sellCauses = new LinkedHashSet<>();

        double buyMultiplier = 1d;
        double sellMultiplier = 1d;
        double flatOff = 0d;

        for (PriceEffect effect : effects) {
            if (effect.getBuyMultiplier() < 1d) {
                // Negative multipliers count as zero. Multipliers of 0.8 and 0.5 combine to 0.4,
                // while a multiplier above 1 is left out of the buy side.
                buyMultiplier *= Math.max(0d, effect.getBuyMultiplier());
                buyCauses.add(effect.getCause());
            }

            // Flat discounts add up and count as buy causes.
            if (effect.getFlatOff() > 0d) {
                flatOff += effect.getFlatOff();
                buyCauses.add(effect.getCause());
            }

            // Sell multipliers above 1 multiply together without a cap.
            if (effect.getSellMultiplier() > 1d) {
                sellMultiplier *= effect.getSellMultiplier();
                sellCauses.add(effect.getCause());
            }
        }

        return new WorstCase(buyMultiplier, sellMultiplier, flatOff, new ArrayList<>(buyCauses), new ArrayList<>(sellCauses));
    }

    public double buyPrice(double listed) {
        // Example: a listed 10 at 0.4 with 5 off gives 4 minus 5, which is floored at 0.
        return Math.max(0d, listed * buyMultiplier - flatOff);
    }

    public double sellPrice(double listed) {
        return listed * sellMultiplier;
    }

}
