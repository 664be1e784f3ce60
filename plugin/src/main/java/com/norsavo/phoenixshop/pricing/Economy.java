package com.norsavo.phoenixshop.pricing;

import java.util.Locale;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Material;

/**
 * A ready-made pricing configuration: the icon shown in the editor, the factor
 * applied to every base value, and the share of the cost players get back when
 * they sell.
 */
@Getter
@RequiredArgsConstructor
public enum Economy {

    /** Everything is expensive but sells for most of it back. */
    OP(Material.NETHER_STAR, 20.0, 0.80),
    /** Doubled prices with half of the cost paid back on selling. */
    EASY(Material.EMERALD, 2.0, 0.50),
    /** Base values as they are, a quarter paid back on selling. */
    BALANCED(Material.GOLD_INGOT, 1.0, 0.25),
    /** Base values as they are, only a tenth paid back on selling. */
    HARD(Material.NETHERITE_SCRAP, 1.0, 0.10);

    private final Material icon;
    /**
     * Multiplies every base value before recipe costs are spread, so it reaches crafted items too.
     */
    private final double priceLevel;
    /**
     * Share of the item's cost paid back on selling, as a fraction; 0.25 pays 2.50 on a cost of
     * 10.
     */
    private final double sellBack;

    /**
     * Lower-cased constant name used to build translation keys, e.g.
     * "editor.prices.economy.hard.title".
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
