package com.norsavo.phoenixshop.facades;

/**
 * Stock shared between shop items, as the rest of the plugin sees it; set on the
 * {@link ShopFacade} by the add-on that keeps it, none is set in the core.
 */
public interface SharedStock {
}
