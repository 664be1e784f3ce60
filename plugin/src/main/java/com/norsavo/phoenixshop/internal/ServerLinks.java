/*
 * Static entry points around a ServerLinkManager for linking the server to an account. attach
 * stores the plugin and manager and detach clears them. The other methods copy them into locals
 * first and silently return when one is unset. request asks the manager for a link code
 * asynchronously and moves back to the main thread through the plugin scheduler before deliver
 * writes to the sender. Players get a clickable link plus the code and site to type by hand, and
 * the console gets the same details as plain text.
 */
package com.norsavo.phoenixshop.internal;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.lib.common.utils.api.ServerLinkClient;
import com.norsavo.phoenixshop.lib.common.utils.api.ServerLinkManager;
import com.norsavo.phoenixshop.util.Bedrock;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The server-link flow: announce whether the server is linked to an account, and request the code that links it. */
public final class ServerLinks {

    /** The command that links the server. */
    public static final String COMMAND = "/pshop link";

    /**
     * Volatile so that callbacks on other threads see attach and detach; readers copy into locals
     * so a concurrent detach cannot null a field between the check and its use.
     */
    private static volatile PhoenixShop plugin;
    private static volatile ServerLinkManager manager;

    private ServerLinks() {}

    public static void attach(PhoenixShop shop, ServerLinkManager linkManager) {
        plugin = shop;
        manager = linkManager;
    }

    public static void detach() {
        manager = null;
        plugin = null;
    }

    public static boolean isLinked() {
        ServerLinkManager current = manager;
        return current != null && current.isLinked();
    }

    /** Link state announcement, on the console and on permitted players. */
    public static void announce(ServerLinkManager linkManager) {
        PhoenixShop shop = plugin;
        if (shop == null) {
            return;
        }

        // The message is built and sent on the main thread; it uses the linkManager argument, not
        // the attached manager.
        shop.getScheduler().runSync(() -> {
            String[] message = linkManager.isLinked()
                ? Translations.t("server-link.linked", "%bonus%", bonus())
                : Translations.t("server-link.unlinked", "%bonus%", bonus());
            Bukkit.getConsoleSender().sendMessage(message);

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!Permissions.ADMIN.has(player)) {
                    continue;
                }
                player.sendMessage(message);
            }
        });
    }

    /** {@code /pshop link}: requests a code and delivers it on the main thread. */
    public static void request(CommandSender sender) {
        ServerLinkManager current = manager;
        PhoenixShop shop = plugin;
        if (current == null || shop == null) {
            return;
        }
        // A server that is already linked is told so, and no code is requested.
        if (current.isLinked()) {
            sender.sendMessage(Translations.t("server-link.already-linked", "%bonus%", bonus()));
            return;
        }

        sender.sendMessage(Translations.t("server-link.requesting"));
        // The server MOTD is passed to requestCode. Whether the future completes with a code or an
        // error, deliver runs on the main thread with both values, one of which may be null.
        current.requestCode(Bukkit.getMotd())
            .whenComplete((code, error) -> shop
                .getScheduler()
                .runSync(() -> deliver(shop, sender, code, error)));
    }

    /** Tells an admin on an unlinked Lite server how to link it. */
    public static void sendLimitHint(CommandSender sender) {
        PhoenixShop shop = plugin;
        // Shown only to admins, only on Lite, and only while a manager is attached and the server
        // is not linked.
        if (shop == null || manager == null
                || !shop.isLite()
                || isLinked()
                || !Permissions.ADMIN.has(sender)) {
            return;
        }
        sender.sendMessage(Translations.t("server-link.limit-hint", "%command%", COMMAND));
    }

    private static void deliver(
                                PhoenixShop shop,
                                CommandSender sender,
                                ServerLinkClient.LinkCode code,
                                Throwable error) {
        // Any missing piece counts as a failure, so the steps below use the code, its string and
        // the link URL without null checks.
        if (error != null || code == null || code.getCode() == null || code.getLinkUrl() == null) {
            sender.sendMessage(
                Translations.t("server-link.failed", "%reason%", reason(error)));
            return;
        }

        String url = code.getLinkUrl();
        String site = entrySite(url, code.getCode());
        // Computed once so that both the console and the player paths show the same number of
        // minutes.
        long minutes = minutesLeft(code.getExpiresAt());
        if (!(sender instanceof Player player)) {
            // The console cannot click: it gets the URL, the code and the site, then the expiry.
            sender.sendMessage(Translations.t(
                "server-link.code-console",
                "%url%", url, "%code%", code.getCode(), "%site%", site));
            sender.sendMessage(Translations.t("server-link.code-expiry", "%minutes%", minutes));
            return;
        }

        sendClickable(
            player,
            Translations.t("server-link.code-click"),
            Translations.t("server-link.code-hover")[0],
            url);

        // Manual fallback: the code and the site to enter it on.
        player.sendMessage(Translations.t(
            "server-link.code-manual", "%code%", code.getCode(), "%site%", site));
        player.sendMessage(Translations.t("server-link.code-expiry", "%minutes%", minutes));

        if (Bedrock.isBedrock(shop, player)) {
            player.sendMessage(Translations.t(
                "server-link.code-bedrock", "%url%", readable(url)));
        }
    }

    private static String bonus() {
        return Translations.t("server-link.bonus")[0];
    }

    /** {@code https://www.site.example/} → {@code site.example/}. */
    private static String readable(String url) {
        // Only a leading scheme and then a leading www are removed; the rest of the text is
        // untouched.
        return url.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
    }

    /** The link URL without the trailing code, in readable form. */
    private static String entrySite(String linkUrl, String code) {
        String suffix = "/" + code;
        // A link ending in "/AB12" with code AB12 loses that suffix; a link that does not end in
        // slash plus code is kept whole before being made readable.
        String base = linkUrl.endsWith(suffix)
            ? linkUrl.substring(0, linkUrl.length() - suffix.length())
            : linkUrl;
        return readable(base);
    }

    /** Minutes left on the code, rounded up; the poll window when the expiry is missing or unparsable. */
    private static long minutesLeft(String expiresAt) {
        // The fallback is the manager's poll window in whole minutes, with any remainder dropped.
        long fallback = TimeUnit.MILLISECONDS.toMinutes(ServerLinkManager.POLL_WINDOW_MILLIS);
        if (expiresAt == null) {
            return fallback;
        }
        try {
            long seconds = Duration.between(
                    OffsetDateTime.now(), OffsetDateTime.parse(expiresAt))
                .getSeconds();
            // Adding 59 before dividing rounds up, so 61 seconds left gives 2 minutes and 60 gives
            // 1; an expiry already passed yields zero or less, which is raised to 1.
            return Math.max(1, (seconds + 59) / 60);
        } catch (DateTimeParseException ex) {
            return fallback;
        }
    }

    private static String reason(Throwable error) {
        Throwable cause = error;
        // CompletionException wrappers from the future are unwrapped down to the innermost cause.
        // With no error at all the reason is a question mark, and a cause without a message shows
        // its class's simple name.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause == null ? "?" : (cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage());
    }

    /** Sends lines that open a URL when clicked; the hover text explains it. */
    private static void sendClickable(Player player, String[] lines, String hover, String url) {
        // The hover text is parsed once and shared, and every component of every line opens the
        // same URL.
        BaseComponent[] hoverText = TextComponent.fromLegacyText(hover);

        for (String line : lines) {
            BaseComponent[] parts = TextComponent.fromLegacyText(line);
            for (BaseComponent part : parts) {
                part.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
                part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverText));
            }
            player.spigot().sendMessage(parts);
        }
    }
}
