/*
 * Leaderboard statistics, each naming the transaction kind it counts, a backtick-quoted column
 * expression to sum, and whether the sum is money; TRANSACTIONS carries no kind and sums the
 * constant 1.
 */
package com.norsavo.phoenixshop.storage.models;

import com.norsavo.phoenixshop.api.events.TransactionKind;

import java.util.Locale;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum LeaderboardStat {

    SPENT(TransactionKind.BUY, "`Price`", true),
    EARNED(TransactionKind.SELL, "`Price`", true),
    BOUGHT(TransactionKind.BUY, "`ItemCount`", false),
    SOLD(TransactionKind.SELL, "`ItemCount`", false),
    TRANSACTIONS(null, "1", false);

    private final TransactionKind kind;
    private final String summed;
    private final boolean money;

    public String id() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
