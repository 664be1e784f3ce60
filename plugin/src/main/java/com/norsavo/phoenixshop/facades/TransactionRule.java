package com.norsavo.phoenixshop.facades;

/**
 * Callbacks through which a module takes part in transactions: it may
 * stop one by returning a result from check, is told when one was
 * cancelled, and is called afterwards.
 */
public interface TransactionRule {
    /**
     * Returning null lets the transaction go on; any non-null result stops it.
     */
    default TransactionResult check(TransactionContext context) {
        return null;
    }

    default void cancelled(TransactionContext context) {
    }

    /**
     * Only this callback must be implemented.
     */
    void after(TransactionContext context);
}
