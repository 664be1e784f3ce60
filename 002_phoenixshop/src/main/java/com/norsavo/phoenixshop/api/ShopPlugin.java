/*
 * Exposes the running plugin's shops manager and its lite flag.
 */
package com.norsavo.phoenixshop.api;

import com.norsavo.phoenixshop.api.managers.ShopsManager;

public interface ShopPlugin {
    ShopsManager getShopsManager();
    boolean isLite();
}
