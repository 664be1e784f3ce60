package com.norsavo.phoenixshop.economy;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The kinds of currency a price can use.
 */
@Getter
@AllArgsConstructor
public enum CurrencyKind {

    /** The shop's own currency. */
    SHOP("Shop Currency", "", false, false),

    /** An item stack. */
    ITEM("Item", null, true, false),

    /** A Vault economy. */
    VAULT("Vault", "money", false, false),

    /** The player's total XP points. */
    EXPERIENCE("Experience", "experience", false, false),

    /** The player's XP levels. */
    LEVELS("Levels", "levels", false, false),

    /** PlayerPoints points. */
    PLAYERPOINTS("PlayerPoints", "points", false, false),

    /** VotingPlugin vote points. */
    VOTINGPLUGIN("VotingPlugin", "votepoints", false, false),

    /** A currency read through PlaceholderAPI placeholders. */
    PLACEHOLDER("PlaceholderAPI", null, true, true),

    /** An ExcellentEconomy currency. */
    EXCELLENTECONOMY("ExcellentEconomy", null, true, false),

    /** A PhoenixCurrencies currency. */
    PHOENIXCURRENCIES("PhoenixCurrencies", null, true, false);

    /** The label shown for this kind. */
    private final String label;

    /** The fixed id, or {@code null} when the kind has none. */
    private final String fixedId;

    /** Whether one kind holds many currencies, each named by its own identifier. */
    private final boolean multi;

    /** Whether the kind is locked in the Lite edition. */
    private final boolean premium;

    /** Whether the kind is offered at all; the hook-backed kinds are checked for their hook besides. */
    private final boolean offered = true;
}
