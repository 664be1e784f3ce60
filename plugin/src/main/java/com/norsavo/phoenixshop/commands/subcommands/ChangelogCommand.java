/*
 * Opens the changelog editor layout for the player who ran the command. Console and other
 * non-player senders get the translated only-players message instead, because the layout is opened
 * on a player.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import static com.norsavo.phoenixshop.internal.Translations.t;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.layouts.EditorChangelogLayout;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChangelogCommand implements Executable<NodeInvocationContext> {
    private final PhoenixShop plugin;

    public ChangelogCommand(PhoenixShop plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player)) {
            sender.sendMessage(t("only-players"));
            return;
        }
        // This cast depends on the instanceof check above, because a console sender would throw
        // ClassCastException here.
        Player player = (Player) sender;
        new EditorChangelogLayout(plugin, null).open(player);
    }
}
