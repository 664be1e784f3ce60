/*
 * A named, switchable group of shop items, exposed as a list through getItems.
 */
package com.norsavo.phoenixshop.api.shop;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface Category {
    @NotNull String getIdentifier();
    @NotNull String getDisplayName();

    boolean isEnabled();

    @NotNull List<? extends ShopItem> getItems();
}
