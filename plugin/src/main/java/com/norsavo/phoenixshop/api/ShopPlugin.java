package com.norsavo.phoenixshop.api;

import com.norsavo.phoenixshop.api.managers.ShopsManager;
import com.norsavo.phoenixshop.api.sell.SellEverything;

/**
 * Utility capabilities exposed by PhoenixShop for third-party plugins.
 */
public interface ShopPlugin {

    /**
     * Returns the server-wide shop catalog.
     */
    ShopsManager getShopsManager();

    /**
     * Returns the global Sell Everything service.
     */
    SellEverything getSellEverything();

    /**
     * Checks if the Lite SKU is active.
     * 
     * @return true if the Lite SKU is active
     */
    boolean isLite();
}
