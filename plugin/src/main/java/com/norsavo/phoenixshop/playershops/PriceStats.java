package com.norsavo.phoenixshop.playershops;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.bukkit.Material;

/**
 * Price statistics over the player shops in one currency: the cheapest seller,
 * the best buyer, the average prices, and the average price of recent trades.
 */
@Getter
public final class PriceStats {

    /** Trades older than this (thirty days) are left out of the traded average. */
    private static final long TRADE_WINDOW = 30L * 24 * 60 * 60 * 1000;

    /** The currency the stats are about, or {@code null} when no shop counts. */
    private final String currency;
    private int sellers;
    private int buyers;
    private int trades;
    /**
     * -1 marks a value with nothing to average or compare, e.g. no seller in the currency.
     */
    private double lowestBuy = -1;
    private double averageBuy = -1;
    private double highestSell = -1;
    private double averageSell = -1;
    private double averageTraded = -1;
    private PlayerShop cheapest;
    private PlayerShop bestBuyer;

    private PriceStats(String currency) {
        this.currency = currency;
    }

    /** Whether a shop counts: not pending, not frozen, not paying in items, and with an item set. */
    public static boolean counts(PlayerShop shop) {
        return !shop.isPending() && !shop.isFrozen() && !shop.paysInItems()
            && shop.unit().getType() != Material.AIR;
    }

    /** What a single unit costs at this shop. */
    public static double unitBuy(PlayerShop shop) {
        // Dividing by at least 1 keeps a zero trade amount from dividing by zero; 100 for 16 items
        // gives 6.25 a unit.
        return shop.buyPrice() / Math.max(1, shop.getTradeAmount());
    }

    /** What a single unit fetches when sold here. */
    public static double unitSell(PlayerShop shop) {
        return shop.getSellPrice() / Math.max(1, shop.getTradeAmount());
    }

    /** The currency most counted shops use; the stats are about a single currency, never a mix of them. */
    public static String mainCurrency(List<PlayerShop> shops) {
        Map<String, Integer> uses = new HashMap<>();
        String best = null;
        for (PlayerShop shop : shops) {
            if (!counts(shop)) continue;
            // merge returns the new count; on a tie the currency that reached the count first
            // stays.
            int count = uses.merge(shop.getCurrency(), 1, Integer::sum);
            if (best == null || count > uses.get(best)) best = shop.getCurrency();
        }
        return best;
    }

    /** Stats over one currency: the most used among the counted shops. */
    public static PriceStats of(List<PlayerShop> shops) {
        return of(shops, mainCurrency(shops));
    }

    /**
     * Stats over the counted shops and their recent trades in the given
     * currency; empty when the currency is {@code null}.
     */
    public static PriceStats of(List<PlayerShop> shops, String currency) {
        PriceStats stats = new PriceStats(currency);
        if (currency == null) return stats;
        long since = System.currentTimeMillis() - TRADE_WINDOW;
        double buySum = 0;
        double sellSum = 0;
        double tradedValue = 0;
        int tradedItems = 0;
        for (PlayerShop shop : shops) {
            // The currency match ignores case, so "Coins" and "coins" count together.
            if (!counts(shop) || !currency.equalsIgnoreCase(shop.getCurrency())) continue;
            if (shop.getMode().isBuyable() && PlayerShopTransactions.hasPrice(shop.getBuyPrice())) {
                double price = unitBuy(shop);
                stats.sellers++;
                buySum += price;
                // The first priced seller always sets the minimum, since lowestBuy starts at -1.
                if (stats.cheapest == null || price < stats.lowestBuy) {
                    stats.lowestBuy = price;
                    stats.cheapest = shop;
                }
            }
            if (shop.getMode().isSellable() && PlayerShopTransactions.hasPrice(shop.getSellPrice())) {
                double price = unitSell(shop);
                stats.buyers++;
                sellSum += price;
                if (stats.bestBuyer == null || price > stats.highestSell) {
                    stats.highestSell = price;
                    stats.bestBuyer = shop;
                }
            }
            for (PlayerShopTrade trade : shop.getHistory()) {
                // Trades with no value or amount, or older than the thirty-day window, are left
                // out.
                if (trade.getValue() <= 0 || trade.getAmount() <= 0 || trade.getTime() < since) continue;
                // Only trades in the same currency enter the traded average.
                if (!currency.equalsIgnoreCase(trade.getCurrency())) continue;
                stats.trades++;
                tradedValue += trade.getValue();
                tradedItems += trade.getAmount();
            }
        }
        if (stats.sellers > 0) stats.averageBuy = buySum / stats.sellers;
        if (stats.buyers > 0) stats.averageSell = sellSum / stats.buyers;
        // A per-item average, not per trade: 100 for 10 items and 50 for 40 items gives 150 / 50 =
        // 3.
        if (tradedItems > 0) stats.averageTraded = tradedValue / tradedItems;
        return stats;
    }

}
