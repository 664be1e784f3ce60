/*
 * Sends upsell messages that point to a comparison page, with the feature name added to the link
 * as a campaign tag. feature always sends its message, while limit sends only to admins on a Lite
 * build. Both pass their translated lines to send. Console senders get plain text followed by the
 * raw link, players get clickable lines, and players detected as Bedrock get one more translated
 * line.
 */
package com.norsavo.phoenixshop.internal;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.util.Bedrock;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Premium upsell messages linking to the comparison page. */
public final class PremiumTeaser {

    private static final String COMPARE_URL =
        "https://docs.example/lite-vs-premium";
    private static final String CAMPAIGN =
        "?utm_source=plugin&utm_medium=lite&utm_campaign=";
    private static final String KEYS = "premium-teaser.";

    private PremiumTeaser() {}

    /** The per-feature comparison link, tagged with its campaign. */
    public static String url(String feature) {
        // The feature string is appended as it is, so feature "autosell" makes the link end with
        // campaign=autosell.
        return COMPARE_URL + CAMPAIGN + feature;
    }

    /** Sends the teaser for a feature; clickable for players. */
    public static void feature(PhoenixShop plugin, CommandSender sender, String feature) {
        // The feature's own translated name, first line only, fills the %feature% placeholder of
        // the shared message.
        send(plugin, sender, feature,
            Translations.t(KEYS + "message", "%feature%",
                Translations.t(KEYS + "features." + feature)[0]));
    }

    /** Tells an admin on Lite that a limit was reached. */
    public static void limit(PhoenixShop plugin, CommandSender sender, String feature) {
        if (!plugin.isLite() || !Permissions.ADMIN.has(sender)) {
            return;
        }
        send(plugin, sender, feature, Translations.t(KEYS + "limit"));
    }

    private static void send(PhoenixShop plugin, CommandSender sender, String feature,
                             String[] lines) {
        final String url = url(feature);
        // Non-players cannot click, so they get the lines and then the link as a separate message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lines);
            sender.sendMessage(url);
            return;
        }

        BaseComponent[] hover = TextComponent.fromLegacyText(
            Translations.t(KEYS + "hover")[0]);
        // One click event is shared by every component, while a new hover event is built for each
        // component around the same parsed hover text.
        ClickEvent click = new ClickEvent(ClickEvent.Action.OPEN_URL, url);

        for (String line : lines) {
            BaseComponent[] parts = TextComponent.fromLegacyText(line);
            for (BaseComponent part : parts) {
                part.setClickEvent(click);
                part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover));
            }
            player.spigot().sendMessage(parts);
        }
        // Players detected as Bedrock get an extra translated line after the clickable ones.
        if (Bedrock.isBedrock(plugin, player)) {
            player.sendMessage(Translations.t(KEYS + "bedrock-url"));
        }
    }

}
