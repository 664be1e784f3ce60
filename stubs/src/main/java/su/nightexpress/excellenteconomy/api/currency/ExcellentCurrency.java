// Stand-in for ExcellentEconomy's currency (su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency).
package su.nightexpress.excellenteconomy.api.currency;

import java.text.DecimalFormat;

import lombok.Getter;

public class ExcellentCurrency {
    @Getter
    private final String id;
    private final boolean decimal;
    private final String format;

    public ExcellentCurrency(String id, boolean decimal, String format) {
        this.id = id;
        this.decimal = decimal;
        this.format = format;
    }

    public boolean isDecimal() {
        return decimal;
    }

    /** The amount put in place of %amount% in the format, with two places when decimal. */
    public String format(double amount) {
        return format.replace("%amount%", new DecimalFormat(decimal ? "#,##0.00" : "#,##0").format(amount));
    }
}
