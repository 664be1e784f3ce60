/*
 * Opens the layout editor on one menu of one shop, for player issuers only. It resolves the shop
 * by identifier, normalizes the menu name and checks that the shop has that menu. Only then does
 * it open the editor with a ShopMenuTarget for that pair.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.menus.ShopMenuTarget;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code edit-layout <tienda> <menu>}
 *
 * <p>Abre el editor de maquetas sobre un menú concreto. Solo para jugadores.
 */
@RequiredArgsConstructor
public class EditLayoutCommand implements Executable<NodeInvocationContext> {

    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }

        String identifier = context.getComputedParameter("shop", String.class);
        Shop shop = plugin.getShopsManager().get(identifier);
        if (shop == null) {
            // An unknown shop stops the command and echoes the identifier as typed.
            sender.sendMessage(Translations.t("unknown-shop", "%shop%", identifier));
            return;
        }

        String typed = context.getComputedParameter("menu", String.class);
        // The typed name is lowercased with Locale.ROOT and underscores become dashes, so
        // "Main_Menu" becomes "main-menu".
        String menu = typed.toLowerCase(Locale.ROOT).replace('_', '-');
        if (plugin.getShopMenus().get(shop, menu) == null) {
            // The error shows the name as typed, not as normalized, and lists the menu names the
            // shop has.
            sender.sendMessage(Translations.t("layout-editor.unknown-menu",
                    "%menu%", typed,
                    "%shop%", shop.getIdentifier(),
                    "%menus%", String.join(", ", plugin.getShopMenus().names(shop))));
            return;
        }

        plugin.getLayoutEditor().open((Player) sender, new ShopMenuTarget(plugin, shop, menu), null);
    }
}
