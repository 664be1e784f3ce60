/*
 * Reloads the plugin, then tells the sender how many shops loaded and, if any are broken, how
 * many, before retrying the license check for that sender. An exception in any of these steps is
 * reported to the sender and logged.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;

/**
 * Subcommand: reload
 */
@RequiredArgsConstructor
public class ReloadCommand implements Executable<NodeInvocationContext> {

    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        try {
            plugin.reload();
            // The counts are read after the reload so they reflect the freshly loaded state, and
            // zero broken picks the plain reloaded message.
            int broken = plugin.getShopsManager().getBroken().size();
            int loaded = plugin.getShopsManager().getShops().size();
            sender.sendMessage(broken == 0
                    ? Translations.t("reloaded", "%shops%", String.valueOf(loaded))
                    : Translations.t("reloaded-with-problems", "%shops%", String.valueOf(loaded),
                            "%broken%", String.valueOf(broken)));
            plugin.getPlatform().retryLicense(sender);
        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text null instead of failing
            // inside the error path.
            sender.sendMessage(Translations.t("reload-failed", "%message%", String.valueOf(ex.getMessage())));
            plugin.getLogger().error("Reload failed", ex);
        }
    }
}
