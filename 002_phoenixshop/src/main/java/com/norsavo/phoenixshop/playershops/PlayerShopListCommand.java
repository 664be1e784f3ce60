/*
 * Handles the player-shop list command: a sender that is not a player gets the "only-players"
 * message and nothing opens, while a player gets a PlayerShopListLayout opened for them.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

@RequiredArgsConstructor
public class PlayerShopListCommand implements Executable<NodeInvocationContext> {

    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }

        // Every command argument is joined with single spaces into one string for the layout, so
        // the arguments "red wool" arrive as "red wool".
        new PlayerShopListLayout(plugin, String.join(" ", context.getArguments())).open((Player) sender);
    }

}
