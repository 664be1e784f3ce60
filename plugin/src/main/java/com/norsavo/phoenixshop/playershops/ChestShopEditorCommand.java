/*
 * Handles the chest shop editor command by finding the block the sending player targets within
 * REACH blocks, looking up the player shop on it and opening a PlayerShopLayout for that shop.
 * Owners get the editor unless shops of that kind (admin or player) are disabled and they lack
 * ADMIN_SIGN. Anyone else needs ADMIN_SIGN and gets the layout built through the four-argument
 * constructor with false.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the player-shop editor for the shop the player is looking at.
 */
@RequiredArgsConstructor
public class ChestShopEditorCommand implements Executable<NodeInvocationContext> {

    /** How far away, in blocks, the targeted shop may be. */
    private static final int REACH = 6;

    /**
     * Used here only to reach the player shops manager and to build the layout.
     */
    private final PhoenixShop plugin;

    @Override
    public void execute(final NodeInvocationContext context) {
        // The issuer's raw object is cast straight to CommandSender, so this executor expects a
        // Bukkit sender as issuer.
        final CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }
        final PlayerShopsManager shops = plugin.getPlayerShopsManager();

        // getTargetBlockExact gives null when no block lies within REACH, and that case shares the
        // not-looking message with a block that holds no shop.
        final Block block = player.getTargetBlockExact(REACH);
        final PlayerShop playerShop = block == null ? null : shops.getAt(block);
        if (playerShop == null) {
            player.sendMessage(Translations.t("player-shops.edit.not-looking"));
            return;
        }

        if (playerShop.isOwner(player)) {
            // isEnabled is asked with the shop's admin flag, so admin and player shops can be
            // switched off separately, and ADMIN_SIGN lets the owner in regardless.
            if (!shops.isEnabled(playerShop.isAdmin()) && !Permissions.ADMIN_SIGN.has(player)) {
                // A disabled shop stays closed even to its owner.
                player.sendMessage(Translations.t("player-shops.disabled"));
                return;
            }
            new PlayerShopLayout(plugin, shops, playerShop).open(player);
            return;
        }
        // Non-owners reach this point only if they are not the owner, so ADMIN_SIGN is the only
        // way into someone else's shop.
        if (!Permissions.ADMIN_SIGN.has(player)) {
            player.sendMessage(Translations.t("player-shops.edit.not-yours"));
            return;
        }
        // Unlike the owner path, this call passes an extra false argument to the layout.
        new PlayerShopLayout(plugin, shops, playerShop, false).open(player);
    }
}
