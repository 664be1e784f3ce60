/*
 * Gives access to the loaded shops as a list, by their names, or as a single shop looked up by
 * identifier, which may return null.
 */
package com.norsavo.phoenixshop.api.managers;

import com.norsavo.phoenixshop.api.shop.Shop;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ShopsManager {
    @NotNull List<? extends Shop> getShops();

    @NotNull List<String> names();

    @Nullable Shop get(@NotNull String identifier);
}
