/*
 * Handles both the ban and the unban subcommand for player shops, with the flag set at
 * construction choosing which state is applied and which messages are sent. execute resolves the
 * first argument to a player through known, sets the ban state through PlayerShopsManager, and
 * tells the sender whether the player was unknown, already in that state, or changed. players
 * builds tab completion from online names merged with the shop owner names supplied by
 * CleanupCommand.owners.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Backs the ban/unban subcommands for player shops.
 */
@RequiredArgsConstructor
public class BanCommand implements Executable<NodeInvocationContext> {
    private final PhoenixShop plugin;
    /**
     * true for the ban command and false for unban.
     */
    private final boolean banning;

    /** Tab-completion candidates: every currently-online player, plus every known shop owner. */
    public static TabCompletion<NodeInvocationContext> players(PhoenixShop plugin) {
        return context -> {
            // The case-insensitive TreeSet keeps the names sorted and drops spellings that differ
            // only in case, such as "Alex" and "alex". The first spelling added is kept, so online
            // names take precedence over stored owner names.
            Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (Player online : Bukkit.getOnlinePlayers()) {
                names.add(online.getName());
            }
            names.addAll(CleanupCommand.owners(plugin).tabComplete(context));

            return new ArrayList<>(names);
        };
    }

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        List<String> args = context.getArguments();
        // A missing argument becomes "", which known rejects, so the sender gets the
        // unknown-player message with an empty name.
        String name = args.isEmpty() ? "" : args.get(0);

        OfflinePlayer target = known(name);
        if (target == null) {
            sender.sendMessage(Translations.t("player-shops.ban.unknown-player", "%player%", name));
            return;
        }

        // The resolved player may have no stored name, so the name that was typed is shown
        // instead.
        String shown = target.getName() == null ? name : target.getName();
        PlayerShopsManager shops = plugin.getPlayerShopsManager();

        // A false result from setBanned is reported as the player already being in the requested
        // state.
        if (!shops.setBanned(target.getUniqueId(), banning)) {
            sender.sendMessage(Translations.t(banning
                    ? "player-shops.ban.already-banned" : "player-shops.ban.not-banned",
                    "%player%", shown));
            return;
        }

        sender.sendMessage(Translations.t(banning
                ? "player-shops.ban.banned" : "player-shops.ban.unbanned",
                "%player%", shown));
    }

    /**
     * Resolves {@code name} to a player: an online player with that exact name,
     * else the owner of a non-admin player shop whose owner name matches, else an
     * offline player who has played before. Returns {@code null} if none matches.
     */
    private OfflinePlayer known(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }

        // Owner names are compared after the same normalisation, so "  .Steve" matches an owner
        // stored as "steve". Admin shops are skipped.
        String wanted = plain(name);
        for (PlayerShop shop : plugin.getPlayerShopsManager().all()) {
            if (shop.isAdmin()) {
                continue;
            }
            if (wanted.equals(plain(shop.getOwnerName()))) {
                return Bukkit.getOfflinePlayer(shop.getOwnerId());
            }
        }

        // Bukkit returns an OfflinePlayer for any name, so hasPlayedBefore is what rejects names
        // the server has never seen.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.hasPlayedBefore() ? offline : null;
    }

    /** Trims and lower-cases the name, then drops leading characters other than letters, digits and underscores. */
    private static String plain(String name) {
        if (name == null) {
            return "";
        }
        String lower = name.trim().toLowerCase(Locale.ROOT);
        int start = 0;
        // For example, "*Bob_1" becomes "bob_1", and leading underscores, as in "__x", are kept.
        while (start < lower.length()
                && !Character.isLetterOrDigit(lower.charAt(start))
                && lower.charAt(start) != '_') {
            start++;
        }

        return lower.substring(start);
    }
}
