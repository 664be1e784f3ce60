package com.norsavo.phoenixshop.audit;

import com.norsavo.phoenixshop.crafting.ItemKey;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;

import java.util.List;
import java.util.Locale;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class MoneyLoop {

    /**
     * CRITICAL means profit is at least the spend, HIGH means at least 25%, and LOW covers
     * anything below that.
     */
    public enum Level {CRITICAL, HIGH, LOW}

    @Getter
    private final Currency currency;

    @Getter
    private final ItemKey output;

    @Getter private final Shop shop;
    @Getter private final ShopItem item;

    @Getter private final double spend;
    @Getter private final double revenue;

    /** One readable line per step: purchases, crafts, then the sale. */
    @Getter private final List<String> chain;

    /** Sell price at which the cheapest route stops paying. */
    @Getter private final double suggestedSell;

    /** Worst case events that made the loop, empty on plain list prices. */
    @Getter private final List<String> causes;

    public double getProfit() {
        return revenue - spend;
    }

    /** Profit per unit of spend. */
    public double getProfitRatio() {
        // When spend is 0 this is infinite under double arithmetic.
        return getProfit() / spend;
    }

    /**
     * This weights the ratio by the absolute profit. For example, a ratio of 0.5 on a profit of 10
     * gives 5.
     */
    public double getSeverity() {
        return getProfitRatio() * getProfit();
    }

    public Level getLevel() {
        if (getProfitRatio() >= 1d)
            return Level.CRITICAL;

        return getProfitRatio() >= .25d ? Level.HIGH : Level.LOW;
    }

    public String money(double amount) {
        return currency.format(amount);
    }

    public Translatable getSeverityName() {
        return Translatable.key("audit.severity." + getLevel().name().toLowerCase(Locale.ROOT));
    }

}
