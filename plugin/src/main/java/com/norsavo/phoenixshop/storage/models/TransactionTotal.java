/*
 * Immutable aggregate for one currency and kind: the number of transactions, summed items and
 * summed money.
 */
package com.norsavo.phoenixshop.storage.models;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class TransactionTotal {

    private final String currency;
    private final String kind;
    private final int transactions;
    private final long items;
    private final double money;

}
