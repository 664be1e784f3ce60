/*
 * Supplies tab completion for a menu parameter. When the typed shop parameter resolves to a shop,
 * only that shop's menu names are offered; otherwise the menu names of every shop are merged into
 * one list.
 */
package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class MenuNames implements TabCompletion<NodeInvocationContext> {

    private final PhoenixShop plugin;

    @Override
    public List<String> tabComplete(NodeInvocationContext context) {
        String typed = context.getParameterInput("shop");
        // A missing shop input skips the lookup. An unknown shop name also gives null and falls
        // through to the merged list.
        Shop shop = typed == null ? null : plugin.getShopsManager().get(typed);
        if (shop != null) {
            return plugin.getShopMenus().names(shop);
        }
        // LinkedHashSet drops names that several shops share and keeps first-seen order. For
        // example, shop A with [main, sell] and shop B with [main] give [main, sell].
        Set<String> names = new LinkedHashSet<>();
        for (Shop each : plugin.getShopsManager().getShops()) {
            names.addAll(plugin.getShopMenus().names(each));
        }
        return new ArrayList<>(names);
    }

}
