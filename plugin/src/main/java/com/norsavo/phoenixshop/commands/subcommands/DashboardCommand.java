/*
 * Handles the dashboard subcommand. When the dashboard is disabled, every action gets only the
 * disabled message. The action "link" asks the dashboard for a link code, and any other action, or
 * none, shows a status report. Both replies are built inside callbacks handed to the dashboard, so
 * the message goes out whenever the dashboard runs that callback, not when execute returns.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.google.gson.JsonObject;
import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.dashboard.Dashboard;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

@RequiredArgsConstructor
public class DashboardCommand implements Executable<NodeInvocationContext> {

    private final static String LINK = "link";
    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        Dashboard dashboard = plugin.getDashboard();

        // This check comes before the action is read, so a disabled dashboard refuses linking as
        // well as status.
        if (!dashboard.isEnabled()) {
            sender.sendMessage(Translations.t("dashboard.disabled"));
            return;
        }
        String action = context.getComputedParameter("action", String.class);
        // The match ignores case, so "LINK" works too. A missing action is null, equalsIgnoreCase
        // returns false for it, and the command falls through to the status report.
        if (LINK.equalsIgnoreCase(action)) {
            link(sender, dashboard);
            return;
        }

        // Translations.t returns lines, and [0] takes the first line as a placeholder value. A
        // last success of 0 means "never". Otherwise the elapsed milliseconds are formatted, so a
        // success 90000 ms ago passes 90000 to duration. A negative pending count is shown as "?".
        dashboard.pending(pending -> sender.sendMessage(Translations.t(
                "dashboard.status",
                "%state%", Translations.t(dashboard.isRegistered()
                        ? "dashboard.states.connected" : "dashboard.states.waiting")[0],
                "%last%", dashboard.getLastSuccess() == 0L
                        ? Translations.t("dashboard.never")[0]
                        : Translations.duration(System.currentTimeMillis() - dashboard.getLastSuccess()),
                "%pending%", pending < 0 ? "?" : String.valueOf(pending),
                "%error%", dashboard.getLastError() == null
                        ? Translations.t("dashboard.none")[0] : dashboard.getLastError())));
    }

    private void link(CommandSender sender, Dashboard dashboard) {
        sender.sendMessage(Translations.t("dashboard.linking"));
        dashboard.link(answer -> {
            // A null answer, or one without code or url, counts as a failed link and shows the
            // dashboard's last error, or "?" when there is none.
            if (answer == null || !answer.has("code") || !answer.has("url")) {
                sender.sendMessage(Translations.t("dashboard.link-failed",
                        "%error%", dashboard.getLastError() == null
                                ? "?" : dashboard.getLastError()));
                return;
            }
            String url = text(answer, "url");
            String[] lines = Translations.t("dashboard.link",
                    "%url%", url,
                    "%code%", text(answer, "code"),
                    "%minutes%", answer.has("expires_in_minutes")
                            ? answer.get("expires_in_minutes").getAsString() : "10");
            // Senders that are not players get plain lines. A player gets each line as components
            // whose click opens the url.
            if (!(sender instanceof Player)) {
                sender.sendMessage(lines);
                return;
            }
            for (String line : lines) {
                // fromLegacyText splits a line at its colour codes. Each piece gets the click
                // event, so the whole line is clickable and not just its first colour run.
                BaseComponent[] parts = TextComponent.fromLegacyText(line);
                for (BaseComponent part : parts) {
                    part.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
                }
                ((Player) sender).spigot().sendMessage(parts);
            }
        });
    }

    /**
     * The caller must make sure the key exists. The link callback checks for code and url before
     * calling this.
     */
    private static String text(JsonObject answer, String key) {
        return answer.get(key).getAsString();
    }
}
