/*
 * A shop with an identifier, display name, currency and enabled flag. Its categories can be listed
 * or looked up by identifier, with null as a possible result, and isOpenTo reports whether a given
 * player may use it.
 */
package com.norsavo.phoenixshop.api.shop;

import java.util.List;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Shop {
    @NotNull String getIdentifier();
    @NotNull String getDisplayName();

    @NotNull String getCurrency();

    boolean isEnabled();

    @NotNull List<? extends Category> getCategories();

    @Nullable Category getCategory(@NotNull String identifier);

    boolean isOpenTo(@NotNull Player player);
}
