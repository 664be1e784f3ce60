package com.norsavo.phoenixshop.history;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the transaction-history menu; the {@code export} subcommand hands the
 * matching records to the history tools for export.
 */
@RequiredArgsConstructor
public class HistoryCommand implements Executable<NodeInvocationContext> {

    public static final String EXPORT = "export";
    /** Player token meaning "every player". */
    public static final String EVERYONE = "*";

    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();

        String target = context.getParameterInput("target");
        // The subcommand word is matched case-insensitively in the target slot, so a player
        // literally named "export" can never be opened this way; export is handled before the
        // player check, so the console can run it.
        if (EXPORT.equalsIgnoreCase(target)) {
            export(sender, context.getParameterInput("player"), context.getParameterInput("shop"));
            return;
        }

        // The menu needs a player to open on; only export works from the console.
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }
        HistoryFilter filter = withPlayer(sender, HistoryFilter.ALL, target);
        // A null filter signals that withPlayer already told the sender the name was unknown, so
        // nothing more is sent here.
        if (filter == null) return; // unknown player — already messaged
        new HistoryLayout(plugin, null)
                .withData("history.filter", filter)
                .open((Player) sender);
    }

    /** Exports every record by default; a {@code player} filter (or {@code *} for everyone)
     *  optionally limits it, and a {@code shop} limits it further. */
    private void export(CommandSender sender, String player, String shopId) {
        HistoryTools tools = plugin.getHistoryTools();
        // No history tools means no export support; the sender gets the premium notice instead of
        // an error.
        if (tools == null) { // export not available in this edition
            sender.sendMessage(Translations.t("history.export-premium"));
            return;
        }
        HistoryFilter filter = withPlayer(sender, HistoryFilter.ALL, player);
        if (filter == null) return;
        // An empty shop argument counts as unset, leaving the filter unlimited by shop.
        if (shopId != null && !shopId.isEmpty()) {
            Shop shop = plugin.getShopsManager().get(shopId);
            if (shop == null) {
                sender.sendMessage(Translations.t("history.unknown-shop", "%shop%", shopId));
                return;
            }
            // The filter keeps the shop's identifier as returned by the manager, not the raw
            // input.
            filter = filter.withShop(shop.getIdentifier());
        }
        tools.export(sender, filter);
    }

    /** Unset or {@code *} leaves the filter unrestricted, otherwise the player is resolved by name. */
    private HistoryFilter withPlayer(CommandSender sender, HistoryFilter filter, String target) {
        if (target == null || target.isEmpty()) {
            return filter;
        }
        // The "*" match is exact, so it never reaches the name lookup.
        if (EVERYONE.equals(target)) return filter; // no player restriction
        OfflinePlayer resolved = HistoryFilter.playerNamed(target);
        if (resolved == null) {
            sender.sendMessage(Translations.t("history.unknown-player", "%player%", target));
            return null;
        }
        // A resolved player without a stored name falls back to the typed name for display.
        return filter.withPlayer(resolved.getUniqueId(), resolved.getName() == null ? target : resolved.getName());
    }
}
