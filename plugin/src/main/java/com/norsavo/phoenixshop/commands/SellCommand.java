/*
 * Registers the sell command with four subcommands, each behind its own permission, that hand the
 * issuing player to a method of the plugin's sell facade. Every node goes through asPlayer, which
 * turns away senders that are not players and then consults the plugin's limited mode before
 * running the action.
 */
package com.norsavo.phoenixshop.commands;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.core.commands.CommandNode;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.ServerCommand;

import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SellCommand extends ServerCommand {

    public SellCommand(final PhoenixShop plugin) {
        super("sell");
        setDescription("Sell items to the shop");

        // Each method reference is created inside the lambda, so getSellFacade is called every
        // time a node runs, not once when the command is built.
        registerNode(CommandNode.builder("hand")
                .description("Sell the item in your hand")
                .permission(Permissions.SELL_HAND.getPermission())
                .onExecute(context -> asPlayer(plugin, context, plugin.getSellFacade()::sellHand)));

        registerNode(CommandNode.builder("handall")
                .description("Sell every copy of the item in your hand")
                .permission(Permissions.SELL_HAND_ALL.getPermission())
                .onExecute(context -> asPlayer(plugin, context, plugin.getSellFacade()::sellHandAll)));

        registerNode(CommandNode.builder("inventory")
                .description("Sell everything in your inventory")
                .permission(Permissions.SELL_INVENTORY.getPermission())
                .onExecute(context -> asPlayer(plugin, context, plugin.getSellFacade()::sellInventory)));

        registerNode(CommandNode.builder("menu")
                .description("Open the sell menu")
                .permission(Permissions.SELL_MENU.getPermission())
                .onExecute(context -> asPlayer(plugin, context, plugin.getSellFacade()::openMenu)));
    }

    /**
     * Shared gate for all four nodes. It casts the raw issuer to a CommandSender and answers
     * non-players with the only-players translation. It runs the action only when limited mode's
     * refuses check returns false for that sender.
     */
    private static void asPlayer(final PhoenixShop plugin, final NodeInvocationContext context, final Consumer<Player> action) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }
        // This method sends nothing itself when refuses returns true, so no message here
        // accompanies that outcome.
        if (!plugin.getLimitedMode().refuses(sender)) {
            action.accept((Player) sender);
        }
    }

}
