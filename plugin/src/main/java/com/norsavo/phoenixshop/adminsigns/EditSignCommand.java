package com.norsavo.phoenixshop.adminsigns;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.playershops.PlayerShop;
import com.norsavo.phoenixshop.playershops.PlayerShopLayout;
import com.norsavo.phoenixshop.playershops.PlayerShopsManager;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the editor of the admin sign or chest shop the player is looking at.
 */
@RequiredArgsConstructor
public class EditSignCommand implements Executable<NodeInvocationContext> {

    /** How far away, in blocks, the targeted block may be. */
    private static final int REACH = 6;

    private final PhoenixShop plugin;
    private final AdminSignsManager signs;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }

        Block block = player.getTargetBlockExact(REACH);
        AdminSign sign = block == null ? null : signs.get(block);
        if (sign != null) {
            new AdminSignLayout(plugin, signs, sign, false, null).open(player);
            return;
        }

        PlayerShopsManager shops = plugin.getPlayerShopsManager();
        PlayerShop shop = block == null ? null : shops.getAt(block);
        if (shop == null) {
            player.sendMessage(Translations.t("signs.not-looking"));
            return;
        }
        // The owner gets the owner's screen; staff editing someone else's shop get theirs.
        if (shop.isOwner(player)) new PlayerShopLayout(plugin, shops, shop).open(player);
        else new PlayerShopLayout(plugin, shops, shop, false).open(player);
    }
}
