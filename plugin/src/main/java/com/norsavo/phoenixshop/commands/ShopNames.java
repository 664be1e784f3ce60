/*
 * Supplies tab completion for a command argument from the names the shops manager reports, copied
 * into a new ArrayList so the returned list is separate from the manager's collection.
 */
package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ShopNames implements TabCompletion<NodeInvocationContext> {
    private final PhoenixShop plugin;

    @Override
    public List<String> tabComplete(NodeInvocationContext context) {
        return new ArrayList<>(plugin.getShopsManager().names());
    }
}
