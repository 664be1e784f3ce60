/*
 * Suggests item identifiers for an item argument. It reads the typed shop and category parameters,
 * resolves the shop through the plugin's shop manager and then the category inside it, and lists
 * that category's item identifiers.
 */
package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Tab-completes an item name once its shop and category have been typed.
 */
@RequiredArgsConstructor
public class ItemNames implements TabCompletion<NodeInvocationContext> {

    private final PhoenixShop plugin;

    @Override
    public List<String> tabComplete(NodeInvocationContext context) {
        String typedShop = context.getParameterInput("shop");
        String typedCategory = context.getParameterInput("category");
        Shop shop = typedShop == null ? null : plugin.getShopsManager().get(typedShop);
        // Both parameters must be present and resolve in order. For example, a typed shop with no
        // category, or a category that shop lacks, leaves category null and the result empty.
        Category category = shop == null || typedCategory == null ? null : shop.getCategory(typedCategory);
        List<String> names = new ArrayList<>();
        if (category != null) {
            for (ShopItem item : category.getItems()) {
                names.add(item.getIdentifier());
            }
        }
        return names;
    }
}
