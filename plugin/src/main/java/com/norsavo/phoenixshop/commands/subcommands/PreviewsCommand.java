/*
 * Handles the previews capture subcommand for a player. It checks that the sender is a player,
 * that the action is capture, that the named preview exists, and that both its add-on and its
 * editor screen are available. It then asks PreviewCapture to start and reports each outcome
 * through a translated message.
 */
package com.norsavo.phoenixshop.commands.subcommands;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.editor.previews.AddonPreview;
import com.norsavo.phoenixshop.editor.previews.PreviewCapture;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.Executable;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Subcommand: previews capture <addon>
 */
@RequiredArgsConstructor
public class PreviewsCommand implements Executable<NodeInvocationContext> {

    /** The capture action. */
    public static final String CAPTURE = "capture";

    private final PhoenixShop plugin;

    @Override
    public void execute(NodeInvocationContext context) {
        // Console and other non-player senders are turned away, since a capture needs a player.
        CommandSender sender = (CommandSender) context.getIssuer().raw();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Translations.t("only-players"));
            return;
        }

        // The joined list of known preview ids is built first so that both the usage and the
        // unknown-addon messages can show it.
        String addons = String.join(", ", AddonPreview.ids());
        String action = context.getComputedParameter("action", String.class);
        // A missing action, or any action other than capture (compared ignoring case), shows
        // usage.
        if (!CAPTURE.equalsIgnoreCase(action)) {
            sender.sendMessage(Translations.t("addon-preview.capture.usage", "%addons%", addons));
            return;
        }

        String typed = context.getComputedParameter("addon", String.class);
        AddonPreview preview = AddonPreview.byId(typed);
        if (preview == null) {
            sender.sendMessage(Translations.t("addon-preview.capture.unknown", "%addon%", typed, "%addons%", addons));
            return;
        }
        // Both the add-on and its editor screen must be present to capture.
        if (!plugin.getAddonRegistry().isAddonEnabled(preview.getAddon())
                || !plugin.getEditorScreens().has(preview.getScreen())) {
            sender.sendMessage(Translations.t("addon-preview.capture.not-installed", "%addon%", preview.getId()));
            return;
        }
        // A false return from start is reported as busy, so no started message is sent for a
        // capture that never began.
        if (!PreviewCapture.start(plugin, player, preview)) {
            sender.sendMessage(Translations.t("addon-preview.capture.busy"));
            return;
        }
        sender.sendMessage(Translations.t("addon-preview.capture.started", "%addon%", preview.getId()));
    }
}
