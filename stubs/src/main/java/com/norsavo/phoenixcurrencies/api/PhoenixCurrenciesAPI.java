// Stand-in for PhoenixCurrencies' API entry point (com.norsavo.phoenixcurrencies.api.PhoenixCurrenciesAPI).
package com.norsavo.phoenixcurrencies.api;

import java.math.BigDecimal;

public final class PhoenixCurrenciesAPI {
    private static volatile CurrenciesService service;

    private PhoenixCurrenciesAPI() {
    }

    /** Whether the plug-in is enabled and serving. */
    public static boolean isAvailable() {
        return service != null;
    }

    public static CurrenciesService get() {
        if (service == null) throw new IllegalStateException("PhoenixCurrencies is not enabled");
        return service;
    }

    public static BigDecimal toExact(double amount) {
        return BigDecimal.valueOf(amount);
    }

    /** Set by the plug-in when it is enabled, cleared when it is disabled. */
    public static void set(CurrenciesService current) {
        service = current;
    }
}
