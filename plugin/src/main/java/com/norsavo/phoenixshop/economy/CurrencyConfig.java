/*
 * Holds the settings for one price currency as config fields: the currency kind, an identifier, a
 * levels flag and two nested groups of fields, one for placeholder currencies and one for item
 * currencies. A fresh instance starts as SHOP with empty strings and new nested groups, and the
 * type-only constructor changes nothing but the kind. copy() builds a deep copy by calling the
 * nested groups' own copy methods, so setters on the copy's groups never reach the original.
 * Lombok equality compares every field, nested groups included.
 */
package com.norsavo.phoenixshop.economy;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One price currency setting.
 * <p>
 * The {@link #type} tells which kind of currency it is; the other fields hold what
 * that kind needs.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@CompactConfig
public class CurrencyConfig {

    @ConfigField(always = true)
    private CurrencyKind type = CurrencyKind.SHOP;

    @ConfigField
    private String identifier = "";

    @ConfigField
    private boolean levels;

    @ConfigField
    private PlaceholderCurrency placeholder = new PlaceholderCurrency();

    @ConfigField
    private ItemCurrency item = new ItemCurrency();

    /**
     * Sets only the kind; identifier stays empty, levels stays false and both nested groups are
     * new default instances.
     */
    public CurrencyConfig(CurrencyKind type) {
        this.type = type;
    }

    /**
     * A deep copy.
     */
    public CurrencyConfig copy() {
        // Strings are immutable and can be shared, but the two nested groups are mutable through
        // their setters, so each one is copied in turn.
        CurrencyConfig copy = new CurrencyConfig(type);
        copy.identifier = identifier;
        copy.levels = levels;
        copy.placeholder = placeholder.copy();
        copy.item = item.copy();
        return copy;
    }

    /**
     * Fields needed to describe an item stack price currency.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @EqualsAndHashCode
    @CompactConfig
    public static class ItemCurrency {
        @ConfigField(path = "display-name")
        private String displayName = "";

        @ConfigField
        private String material = "";

        @ConfigField(path = "item-data")
        private String itemData = "";

        /**
         * Kept as text here; the item provider falls back to MatchRule.EXACT when it receives a
         * null rule.
         */
        @ConfigField
        private String match = "EXACT";

        /**
         * Package-private so CurrencyConfig.copy can reach it; it copies every field of the group.
         */
        ItemCurrency copy() {
            ItemCurrency copy = new ItemCurrency();
            copy.displayName = displayName;
            copy.material = material;
            copy.itemData = itemData;
            copy.match = match;
            return copy;
        }
    }

    /**
     * Fields needed to describe a placeholder price currency.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @EqualsAndHashCode
    @CompactConfig
    public static class PlaceholderCurrency {
        @ConfigField(path = "display-name")
        private String displayName = "";

        @ConfigField
        private String balance = "";

        @ConfigField
        private String buy = "";

        @ConfigField
        private String sell = "";

        /**
         * Same deep-copy helper for the placeholder group, used by CurrencyConfig.copy.
         */
        PlaceholderCurrency copy() {
            PlaceholderCurrency copy = new PlaceholderCurrency();
            copy.displayName = displayName;
            copy.balance = balance;
            copy.buy = buy;
            copy.sell = sell;
            return copy;
        }
    }
}
