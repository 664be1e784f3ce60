/*
 * Holds one shop's trade caps as configuration fields: a buy cap, a sell cap, a window string and
 * a list of per-player usage records. A record counts as current while now is before its start
 * plus windowMillis, and prune deletes records past that point. left gives the remaining quota,
 * resetsIn gives the time until the current record expires, and use adds a trade to the player's
 * current record or starts one at now. A cap of zero or less turns off counting for that side.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.managers.shop.Restock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
public class PlayerShopLimits extends Configuration {

    public static final String DEFAULT_WINDOW = "1d";

    /**
     * 24 hours × 60 minutes × 60 seconds × 1000 milliseconds.
     */
    private static final long DAY_MILLIS = 86_400_000L;

    @Getter @Setter
    @ConfigField
    private int buy;

    @Getter @Setter
    @ConfigField
    private int sell;

    @Getter @Setter
    @ConfigField
    private String window = DEFAULT_WINDOW;

    @Getter @Setter
    @ConfigField
    private List<PlayerShopUsage> usage = new ArrayList<>();

    public int limit(boolean isBuy) {
        return isBuy ? buy : sell;
    }

    // Falls back to one day when the configured window cannot be parsed.
    public long windowMillis() {
        long millis = Restock.duration(window);
        return millis > 0 ? millis : DAY_MILLIS;
    }

    public int left(UUID player, boolean isBuy, long now) {
        int limit = limit(isBuy);
        // A non-positive cap means unlimited, reported as Integer.MAX_VALUE.
        if (limit <= 0) return Integer.MAX_VALUE;

        PlayerShopUsage current = current(player, now);
        // The result is floored at zero: cap 64 with 70 already used, for example after the cap
        // was lowered, gives max(0, -6) = 0.
        return Math.max(0, limit - (current == null ? 0 : current.used(isBuy)));
    }

    public long resetsIn(UUID player, long now) {
        PlayerShopUsage current = current(player, now);
        // With window "1d" and a record started 1 hour ago, this gives 23 hours; with no current
        // record it reports a full window.
        return current == null ? windowMillis() : current.getStart() + windowMillis() - now;
    }

    public void use(UUID player, boolean isBuy, int amount, long now) {
        // Pruning runs before the cap check, so old records are deleted even when this side is
        // unlimited.
        prune(now);
        if (limit(isBuy) <= 0) return;

        PlayerShopUsage current = current(player, now);
        if (current == null) {
            current = new PlayerShopUsage(player.toString(), now, 0, 0);
            usage.add(current);
        }

        current.add(isBuy, amount);
    }

    public void prune(long now) {
        long window = windowMillis();
        Iterator<PlayerShopUsage> entries = usage.iterator();
        while (entries.hasNext()) {
            // A record whose start plus window equals now is removed, which matches the strict
            // less-than in current.
            if (now >= entries.next().getStart() + window) {
                entries.remove();
            }
        }
    }

    private PlayerShopUsage current(UUID player, long now) {
        long window = windowMillis();
        String id = player.toString();

        for (PlayerShopUsage entry : usage) {
            // The player is compared by UUID string, and the first unexpired record for that
            // player is returned.
            if (entry.getPlayer().equals(id) && now < entry.getStart() + window) {
                return entry;
            }
        }

        return null;
    }

    @Override
    public Configuration clone() {
        // Each record goes into a new list through its clone method, so adding or removing records
        // in the copy leaves this list untouched.
        List<PlayerShopUsage> copied = new ArrayList<>();
        for (PlayerShopUsage entry : usage) copied.add((PlayerShopUsage) entry.clone());
        return new PlayerShopLimits(buy, sell, window, copied);
    }

}
