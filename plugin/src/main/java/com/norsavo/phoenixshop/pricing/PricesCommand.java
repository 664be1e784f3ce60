/*
 * Opens the pricing editor's root page for a player who runs the command; any other sender gets
 * only a translated refusal.
 */
package com.norsavo.phoenixshop.pricing;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Opens the pricing editor for the issuing player. */
@RequiredArgsConstructor
public class PricesCommand implements Executable<NodeInvocationContext> {

    private final PhoenixShop plugin;
    private final Pricing pricing;

    @Override
    public void execute(NodeInvocationContext context) {
        // The raw issuer is cast to CommandSender, so the refusal can be sent to whoever issued
        // the command before the Player check.
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }

        new PricesLayout(plugin, pricing, null).open(player);
    }
}
