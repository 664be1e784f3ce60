package com.norsavo.phoenixshop.auctionhouse;

import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Remembers what items have recently been sold for, per item and currency, and summarises the sales within a time window.
 */
public class PriceGuide {

    @Getter
    @RequiredArgsConstructor
    public static final class Summary {

        private final int count;
        private final double average;
        private final double last;

    }

    @RequiredArgsConstructor
    private static final class Entry {

        private final long time;
        private final double unit;

    }

    private static final int KEEP = 200;

    private final Map<String, Deque<Entry>> sales = new ConcurrentHashMap<>();
    private final long window;

    public PriceGuide(long window) {
        this.window = window;
    }

    /**
     * The key an item shows up under, given the item itself and what it was paid in.
     */
    public static String key(String item, String currency) {
        // A null currency gives a key ending in "|", and currencies are lowercased so case does
        // not split one item's sales.
        return item + "|" + (currency == null ? "" : currency.toLowerCase(Locale.ROOT));
    }

    /**
     * Remembers one sale at its price per item.
     */
    public void add(String key, double unit, long time) {
        // Free or negative sales are ignored so they do not pull the average down.
        if (unit <= 0) {
            return;
        }

        Deque<Entry> entries = this.sales.computeIfAbsent(key, ignored -> new ConcurrentLinkedDeque<>());
        entries.addLast(new Entry(time, unit));
        // Only the newest 200 sales per key are kept; the oldest are dropped first.
        while (entries.size() > KEEP) {
            entries.pollFirst();
        }
    }

    public Summary summary(String key, long now) {
        Deque<Entry> entries = this.sales.get(key);
        if (entries == null) {
            return null;
        }

        long since = now - this.window;
        int count = 0;
        double total = 0;
        Entry last = null;
        for (Entry entry : entries) {
            if (entry.time < since) {
                continue;
            }

            count++;
            total += entry.unit;
            // Entries may arrive out of time order, so last is the latest by time, not the last
            // added; on equal times the later one added wins.
            if (last == null || entry.time >= last.time) {
                last = entry;
            }
        }

        // Null when no sale falls within the window, so callers must handle a missing summary.
        return count == 0 ? null : new Summary(count, total / count, last.unit);
    }

    public void clear() {
        this.sales.clear();
    }

}
