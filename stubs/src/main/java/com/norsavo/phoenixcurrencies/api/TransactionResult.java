// Stand-in for PhoenixCurrencies' TransactionResult (com.norsavo.phoenixcurrencies.api.TransactionResult).
package com.norsavo.phoenixcurrencies.api;

import java.math.BigDecimal;

/** Whether the transaction was made, the balance after it, and why not when it was refused. */
public record TransactionResult(boolean isSuccess, BigDecimal balance, String failure) {
}
