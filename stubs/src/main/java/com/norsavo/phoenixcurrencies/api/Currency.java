// Stand-in for PhoenixCurrencies' currency (com.norsavo.phoenixcurrencies.api.Currency).
package com.norsavo.phoenixcurrencies.api;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.Getter;

@Getter
public class Currency {
    private final String id;
    private final int decimals;
    private final String format;

    public Currency(String id, int decimals, String format) {
        this.id = id;
        this.decimals = decimals;
        this.format = format;
    }

    /** The amount, to this currency's decimals, put in place of %amount% in the format. */
    public String format(BigDecimal amount) {
        return format.replace("%amount%", amount.setScale(Math.max(0, decimals), RoundingMode.DOWN).toPlainString());
    }

    public String format(double amount) {
        return format(BigDecimal.valueOf(amount));
    }
}
