/*
 * Opens the editor for a player. Any other sender gets the only-players message.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class EditorCommand implements Executable<NodeInvocationContext> {

    private final PhoenixShop plugin;

    public EditorCommand(PhoenixShop plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }

        // When showBook returns true, the welcome book was used for this call and the editor is
        // not opened. The player has to run the command again to reach it.
        if (plugin.getWelcome().showBook((Player) sender)) return;
        EditorFacade.open((Player) sender);
    }
}
