/*
 * Opens a chest preview menu for a player shop looked up by the id in the first argument.
 * Non-players are refused. A missing id, an unknown shop, or a shop whose unit item is air all get
 * the same shop-gone message. An optional second word chooses which stack the menu shows.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import static com.norsavo.phoenixshop.internal.Translations.t;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.menus.ChestPreviewMenu;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the contents preview of a player shop, found by its id.
 */
@RequiredArgsConstructor
public class ChestPreviewCommand implements Executable<NodeInvocationContext> {
    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player)) {
            sender.sendMessage(t("only-players"));
            return;
        }

        List<String> arguments = context.getArguments();
        // With no arguments this is null without a lookup, so it falls into the shop-gone branch
        // below.
        PlayerShop shop = arguments.isEmpty() ? null : plugin.getPlayerShopsManager().getById(arguments.get(0));
        if (shop == null || shop.unit().getType() == Material.AIR) {
            sender.sendMessage(t("player-shops.find.shop-gone"));
            return;
        }

        // `payment` previews the price instead of the contents; anything else
        // (or no word at all) is the chest.
        boolean payment = arguments.size() > 1 && "payment".equalsIgnoreCase(arguments.get(1))
                && shop.paysInItems();
        // For example, `<id> payment` on a shop that pays in items previews shop.payment(). The
        // same word on a shop that does not pay in items still previews the unit.
        new ChestPreviewMenu(plugin, shop, payment ? shop.payment() : shop.unit()).open((Player) sender);
    }
}
