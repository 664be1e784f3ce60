package com.norsavo.phoenixshop.history;

import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.storage.models.TransactionSource;
import com.norsavo.phoenixshop.util.PlayerNames;

import java.util.Locale;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.bukkit.OfflinePlayer;

/**
 * Which transactions the history shows. Immutable: each {@code with} gives a new filter. A null
 * value leaves its column unfiltered; the values are handed to {@code TransactionStore} as they are.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class HistoryFilter {

    /** Every transaction of every source, player and shop. */
    public static final HistoryFilter ALL = new HistoryFilter(null, null, "", null, null, null, Range.ALL);

    private final TransactionSource source;
    private final UUID player;
    /** The name shown for {@link #player}; empty without one. */
    private final String playerName;
    private final String shop;
    /** The {@code TransactionKind} name of the rows, or null for both. */
    private final String kind;
    /** The item key the rows are filed under, or null for every item. */
    private final String item;
    private final Range range;

    /** How far back the history goes. */
    public enum Range {
        /** However old. */
        ALL;

        /** The earliest time, in epoch milliseconds, a row may have; 0 for no limit. */
        public long since() {
            return 0L;
        }
    }

    public HistoryFilter withSource(TransactionSource source) {
        return new HistoryFilter(source, player, playerName, shop, kind, item, range);
    }

    /** A null player, or an empty name, clears the player. */
    public HistoryFilter withPlayer(UUID player, String name) {
        boolean cleared = player == null || name == null || name.isEmpty();
        return new HistoryFilter(source, cleared ? null : player, cleared ? "" : name, shop, kind, item, range);
    }

    public HistoryFilter withShop(String shop) {
        return new HistoryFilter(source, player, playerName, shop, kind, item, range);
    }

    public static String shopLabel(HistoryFilter filter) {
        return filter.getShop() == null ? Translations.t("editor.history.filter.every-shop")[0] : filter.getShop();
    }

    public static String itemLabel(String item) {
        return item == null ? Translations.t("editor.history.filter.every-item")[0] : StringUtil.humanize(item);
    }

    public static String kindLabel(String kind) {
        return kind == null ? Translations.t("editor.history.filter.every-kind")[0]
                : Translations.t("editor.history.filter.kinds." + kind.toLowerCase(Locale.ROOT))[0];
    }

    public static String rangeLabel(Range range) {
        return Translations.t("editor.history.filter.ranges." + range.name().toLowerCase(Locale.ROOT))[0];
    }

    /** A player known to the server by this name, or null. */
    public static OfflinePlayer playerNamed(String name) {
        return PlayerNames.known(name);
    }
}
