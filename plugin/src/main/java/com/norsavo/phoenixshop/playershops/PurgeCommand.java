/*
 * Command handler that purges player shops left unused for a number of days. It resolves the day
 * count from the "days" argument or the configured default and reports that it is checking. It
 * then asks the purge helper to find matching shops, and the result arrives in a callback. Without
 * confirmation it only previews how many shops were found. With confirmation it purges them and
 * reports the number removed.
 */
package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;

/** Removes player shops left unused for a number of days; only previews them unless confirmed. */
@RequiredArgsConstructor
public class PurgeCommand implements Executable<NodeInvocationContext> {

    /**
     * Compared case-insensitively, either as the days argument or as its own parameter.
     */
    public static final String CONFIRM = "confirm";

    private final PhoenixShop plugin;
    private final PlayerShopPurge purge;

    /**
     * Without days the configured threshold is used; "confirm" may stand in
     * place of days.
     */
    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        String first = context.getComputedParameter("days", String.class);
        // For example, "confirm" alone confirms and uses the configured days, while "30 confirm"
        // confirms with 30 days. equalsIgnoreCase with a null argument simply returns false.
        boolean confirmed = CONFIRM.equalsIgnoreCase(first)
            || CONFIRM.equalsIgnoreCase(context.getComputedParameter(CONFIRM, String.class));
        String given = CONFIRM.equalsIgnoreCase(first) ? null : first;
        int days;
        if (given == null || given.trim().isEmpty()) {
            days = plugin.getChestShopSettings().getPlayerShopPurgeDays();
            // A configured value of zero or less means there is no default, so the sender is told
            // to give the days explicitly.
            if (days <= 0) {
                sender.sendMessage(Translations.t("player-shops.purge.no-days",
                    "%command%", plugin.getChestShopCommands().getLabel()));
                return;
            }
        } else {
            days = parse(given);
            // parse returns -1 for non-numbers, so "abc", "0" and "-5" all get the invalid-days
            // message.
            if (days <= 0) {
                sender.sendMessage(Translations.t("player-shops.purge.invalid-days", "%days%", given));
                return;
            }
        }
        String shown = String.valueOf(days);
        sender.sendMessage(Translations.t("player-shops.purge.checking", "%days%", shown));
        purge.find(days, found -> {
            if (found.isEmpty()) {
                sender.sendMessage(Translations.t("player-shops.purge.none", "%days%", shown));
                return;
            }
            if (!confirmed) {
                sender.sendMessage(Translations.t("player-shops.purge.preview",
                    "%count%", String.valueOf(found.size()),
                    "%days%", shown,
                    "%command%", plugin.getChestShopCommands().getLabel()));
                return;
            }
            // The reported count is whatever purge returns for the found shops, not found.size().
            int removed = purge.purge(found, days);
            sender.sendMessage(Translations.t("player-shops.purge.removed",
                "%count%", String.valueOf(removed), "%days%", shown));
        });
    }

    private static int parse(String raw) {
        try {
            // Surrounding spaces are trimmed first. The -1 returned on failure can never pass,
            // because days must be positive.
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

}
