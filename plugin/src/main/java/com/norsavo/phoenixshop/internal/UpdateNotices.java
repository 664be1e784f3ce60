/*
 * Sends update notices to the console and to joining players, filling version tags and links into
 * translated text. On join, the notifier is first asked to claim a changelog notice for the
 * player's UUID, and is then checked for a newer release, so one join can produce both messages.
 * Each player notice is a clickable chat line, followed for Bedrock players by an extra plain
 * translated line.
 */
package com.norsavo.phoenixshop.internal;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.commands.ConfiguredCommands;
import com.norsavo.phoenixshop.editor.EditorFacade;
import com.norsavo.phoenixshop.lib.common.utils.api.UpdateNotifier;
import com.norsavo.phoenixshop.util.Bedrock;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class UpdateNotices {

    public static final String CHANGELOG_COMMAND = "/phoenixshop changelog";

    private UpdateNotices() {}

    public static void console(UpdateNotifier checker) {
        Bukkit.getConsoleSender().sendMessage(Translations.t("update-notice.console",
                "%current%", display(checker.getCurrentVersionTag()),
                "%latest%", display(checker.getLatest()),
                "%url%", checker.updateUrl()));
    }

    public static void consoleUpdated(UpdateNotifier checker) {
        Bukkit.getConsoleSender().sendMessage(Translations.t("update-notice.console-updated",
                "%previous%", display(checker.getPreviousVersion()),
                "%current%", display(checker.getCurrentVersionTag()),
                "%command%", CHANGELOG_COMMAND));
    }

    public static void join(Player player, UpdateNotifier checker) {
        // The changelog notice is sent only when the notifier grants the claim for this player's
        // UUID.
        if (checker.claimUpdatedNotice(player.getUniqueId())) {
            // Only the first element of each hover translation is used. Clicking runs the
            // changelog command as returned by ConfiguredCommands.rewrite.
            sendClickable(player,
                    Translations.t("update-notice.updated",
                            "%previous%", display(checker.getPreviousVersion()),
                            "%current%", display(checker.getCurrentVersionTag())),
                    Translations.t("update-notice.updated-hover")[0],
                    new ClickEvent(ClickEvent.Action.RUN_COMMAND, ConfiguredCommands.rewrite(CHANGELOG_COMMAND)));
            if (isBedrock(player)) {
                player.sendMessage(Translations.t("update-notice.bedrock-changelog", "%command%", CHANGELOG_COMMAND));
            }
        }
        if (checker.needUpdate()) {
            String url = checker.updateUrl();
            sendClickable(player,
                    Translations.t("update-notice.available",
                            "%current%", display(checker.getCurrentVersionTag()),
                            "%latest%", display(checker.getLatest()),
                            "%url%", url),
                    Translations.t("update-notice.available-hover", "%url%", url)[0],
                    new ClickEvent(ClickEvent.Action.OPEN_URL, url));
            if (isBedrock(player)) {
                player.sendMessage(Translations.t("update-notice.bedrock-url"));
            }
        }
    }

    public static boolean isBedrock(Player player) {
        // With no plugin instance, the player is treated as not Bedrock.
        PhoenixShop plugin = EditorFacade.getPlugin();
        return plugin != null && Bedrock.isBedrock(plugin, player);
    }

    /**
     * Strips a leading v or V only when a digit follows: "v1.2.3" gives "1.2.3" and " V2 " gives
     * "2", while "v" and "version" are kept as trimmed. Null gives "?".
     */
    public static String display(String version) {
        if (version == null) return "?";
        String v = version.trim();
        return v.length() > 1 && (v.charAt(0) == 'v' || v.charAt(0) == 'V') && Character.isDigit(v.charAt(1))
                ? v.substring(1) : v;
    }

    private static void sendClickable(Player player, String[] lines, String hover, ClickEvent click) {
        BaseComponent[] hoverComponent = TextComponent.fromLegacyText(hover);
        // Clears click events on the hover components before the same array is attached to every
        // line.
        for (BaseComponent c : hoverComponent) c.setClickEvent(null);
        for (String line : lines) {
            BaseComponent[] components = TextComponent.fromLegacyText(line);
            for (BaseComponent c : components) {
                c.setClickEvent(click);
                c.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverComponent));
            }
            // Each translated line is sent as its own chat message, all with the same click and
            // hover.
            player.spigot().sendMessage(components);
        }
    }
}
