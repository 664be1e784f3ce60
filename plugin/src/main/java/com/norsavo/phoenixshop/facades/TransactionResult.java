package com.norsavo.phoenixshop.facades;

import lombok.Generated;
import lombok.Getter;

/**
 * What a buy or sell ended with: the outcome, the amount, price and
 * currency involved, and an optional message.
 */
@Getter
public class TransactionResult {
    private static final String[] NO_MESSAGE = new String[0];
    private final TransactionResult.Outcome outcome;
    private final int amount;
    private final double price;
    private final String currency;
    private final String[] message;

    public TransactionResult(TransactionResult.Outcome outcome, int amount, double price, String currency) {
        this(outcome, amount, price, currency, NO_MESSAGE);
    }

    public static TransactionResult failed(TransactionResult.Outcome outcome) {
        return new TransactionResult(outcome, 0, 0.0D, "");
    }

    public static TransactionResult refused(String... message) {
        return new TransactionResult(TransactionResult.Outcome.REFUSED, 0, 0.0D, "", message);
    }

    public static TransactionResult refused(int amount, double price, String currency, String... message) {
        return new TransactionResult(TransactionResult.Outcome.REFUSED, amount, price, currency, message);
    }

    public TransactionResult withAmounts(int amount, double price, String currency) {
        return new TransactionResult(this.outcome, amount, price, currency, this.message);
    }

    public boolean isDone() {
        return this.outcome == TransactionResult.Outcome.DONE;
    }

    @Generated
    public TransactionResult(TransactionResult.Outcome outcome, int amount, double price, String currency, String[] message) {
        this.outcome = outcome;
        this.amount = amount;
        this.price = price;
        this.currency = currency;
        this.message = message;
    }

    public static enum Outcome {
        DONE,
        CANCELLED,
        NOT_FOR_SALE,
        NOT_BUYABLE,
        NOT_SELLABLE,
        NO_CURRENCY,
        NOT_ENOUGH_MONEY,
        NOT_ENOUGH_ITEMS,
        INVENTORY_FULL,
        OUT_OF_STOCK,
        LIMIT_REACHED,
        REFUSED;

        private Outcome() {
        }
    }
}
