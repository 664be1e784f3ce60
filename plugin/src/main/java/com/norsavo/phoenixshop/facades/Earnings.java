package com.norsavo.phoenixshop.facades;

import com.norsavo.phoenixshop.economy.Currency;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * What a player made from sales, kept apart per currency, along with the number of items sold.
 */
@Getter
public class Earnings {

    private final Map<Currency, Double> money = new LinkedHashMap<>();
    /**
     * Total items sold across every currency.
     */
    private int items;

    /** Records a sale of the given number of items for the given amount. */
    public void add(Currency currency, int items, double amount) {
        this.items += items;
        // Amounts add up per currency and are never converted into one another.
        money.put(currency, money.getOrDefault(currency, 0d) + amount);
    }

    public void add(Earnings other) {
        items += other.items;
        for (Map.Entry<Currency, Double> entry : other.money.entrySet()) {
            money.merge(entry.getKey(), entry.getValue(), Double::sum);
        }
    }

    /**
     * Only the item count matters, so money recorded with zero items still reads as empty.
     */
    public boolean isEmpty() {
        return items == 0;
    }

    /** A readable rundown of the money, one entry per currency. */
    public String describe() {
        StringBuilder summary = new StringBuilder();
        for (Map.Entry<Currency, Double> entry : money.entrySet()) {
            if (summary.length() > 0) {
                summary.append(", ");
            }
            // Each amount is formatted by its own currency's provider, in first-recorded order.
            summary.append(entry.getKey().getProvider().format(entry.getValue()));
        }
        return summary.toString();
    }

    /** Adds the money made, per currency identifier, into the given totals. */
    public void addTo(Map<String, Double> sold) {
        for (Map.Entry<Currency, Double> entry : money.entrySet()) {
            String currency = entry.getKey().getIdentifier();
            // Currencies sharing an identifier are added into the same total.
            sold.put(currency, sold.getOrDefault(currency, 0d) + entry.getValue());
        }
    }

}
