/*
 * Opens the chest shop notifications menu for a player issuer. Any other sender gets only the
 * only-players message.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.menus.ChestShopNotificationsMenu;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

@RequiredArgsConstructor
public class NotificationsCommand implements Executable<NodeInvocationContext> {

    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }

        // A new menu instance is built on every call, and nothing is kept on this command between
        // calls.
        new ChestShopNotificationsMenu(plugin).open((Player) sender);
    }
}
