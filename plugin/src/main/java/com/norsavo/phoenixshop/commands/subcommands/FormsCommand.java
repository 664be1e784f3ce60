/*
 * Switches a Bedrock player between forms and the chest menu. This works only when the
 * configuration enables both Bedrock forms and the opt-out, and only for players that
 * Bedrock.isBedrock recognizes. Each run flips the player's stored opt-out flag and reports the
 * new mode.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;
import com.norsavo.phoenixshop.util.Bedrock;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code forms} — un jugador de Bedrock alterna entre los formularios y el
 * menú de cofre, si la configuración lo permite.
 */
@RequiredArgsConstructor
public class FormsCommand implements Executable<NodeInvocationContext> {

    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }

        Player player = (Player) sender;
        // Both settings must be true. If either is off, the command refuses before checking
        // whether the player is on Bedrock.
        if (!plugin.getConfiguration().isBedrockForms() || !plugin.getConfiguration().isBedrockOptOut()) {
            player.sendMessage(Translations.t("bedrock.opt-out.not-allowed"));
            return;
        }
        if (!Bedrock.isBedrock(plugin, player)) {
            player.sendMessage(Translations.t("bedrock.opt-out.not-bedrock"));
            return;
        }

        // The new flag is the inverse of the current one. For example, a player not yet opted out
        // is set to opted out and receives the to-chest message.
        boolean toChest = !Bedrock.isOptedOut(plugin, player);
        Bedrock.setOptedOut(plugin, player, toChest);
        player.sendMessage(Translations.t(toChest
                ? "bedrock.opt-out.to-chest"
                : "bedrock.opt-out.to-forms"));
    }
}
