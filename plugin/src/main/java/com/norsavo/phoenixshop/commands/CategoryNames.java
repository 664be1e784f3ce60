/*
 * Suggests category identifiers for a category argument. It reads the already-typed shop
 * parameter, resolves it through the plugin's shop manager and lists the identifiers of that
 * shop's categories.
 */
package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Tab-completes a category name once a shop has been typed before it.
 */
@RequiredArgsConstructor
public class CategoryNames implements TabCompletion<NodeInvocationContext> {

    private final PhoenixShop plugin;

    @Override
    public List<String> tabComplete(NodeInvocationContext context) {
        String typed = context.getParameterInput("shop");
        // If no shop was typed, or the typed text resolves to no shop, shop stays null and an
        // empty list comes back instead of null.
        Shop shop = typed == null ? null : plugin.getShopsManager().get(typed);
        List<String> names = new ArrayList<>();
        if (shop != null) {
            for (Category category : shop.getCategories()) {
                names.add(category.getIdentifier());
            }
        }
        return names;
    }
}
