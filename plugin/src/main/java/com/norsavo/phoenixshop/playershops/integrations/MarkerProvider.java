package com.norsavo.phoenixshop.playershops.integrations;

/**
 * A map plugin that shows the player shops.
 */
interface MarkerProvider {

    /**
     * Adds the shop, or replaces an earlier marker with the same id.
     */
    void put(ShopMarker marker);

    void remove(String shopId);

    void clear();

    void unregister();

    String name();

}
