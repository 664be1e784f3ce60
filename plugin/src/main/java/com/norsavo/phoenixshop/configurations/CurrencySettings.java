/*
 * Holds one currency's settings as raw strings with defaults. isPlaceholder and getMatchRule turn
 * the type and match strings into a flag and an enum value.
 */
package com.norsavo.phoenixshop.configurations;

import com.norsavo.phoenixshop.api.shop.MatchRule;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.Locale;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CurrencySettings {
    @ConfigField
    private String type = "item";
    @ConfigField(path = "display-name")
    private String displayName = "";
    @ConfigField
    private String item = "";
    @ConfigField(path = "item-data")
    private String itemData = "";
    @ConfigField
    private String match = MatchRule.EXACT.name();
    @ConfigField
    private String balance = "";
    @ConfigField
    private String take = "";
    @ConfigField
    private String give = "";

    public boolean isPlaceholder() {
        return "placeholder".equalsIgnoreCase(type);
    }

    public MatchRule getMatchRule() {
        try {
            // Match is upper-cased with an English locale, so "exact" resolves; a name that is not
            // a MatchRule constant falls back to EXACT instead of throwing.
            return MatchRule.valueOf(match.toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException ex) {
            return MatchRule.EXACT;
        }
    }
}
