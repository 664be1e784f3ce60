package com.norsavo.phoenixshop.auctionhouse;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.dialog.DialogUtil;
import com.norsavo.phoenixshop.lib.common.utils.objects.TextReader;
import com.norsavo.phoenixshop.lib.common.utils.version.ServerVersion;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.norsavo.phoenixshop.menus.BedrockForms;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.util.Bedrock;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * Asks a player for one line of text. Bedrock players get a form when one can be shown, Paper
 * servers from 1.21_R7 on get a dialog, and everyone else is prompted in chat.
 * <p>
 * Answers from the dialog and the chat prompt are handed over on the main thread, and only while
 * the player is still online.
 */
public final class AuctionInput {

    private AuctionInput() {
    }

    /** Closes the player's inventory, prompts {@code player} and hands the answer to {@code answer}. */
    public static void ask(PhoenixShop plugin, Player player, String key, String initial,
                           Object[] values, Consumer<String> answer) {
        // Answers may come from another thread, so they are moved to the player's main-thread
        // context and dropped if the player left.
        Consumer<String> synced = input -> plugin.getScheduler().runSync(player, () -> {
            if (player.isOnline()) answer.accept(input);
        });

        String start = initial == null ? "" : initial;
        player.closeInventory();

        // The form path gets the raw consumer, not the synced one, so its answer skips the online
        // check and the thread hop.
        if (Bedrock.isBedrock(plugin, player)
                && BedrockForms.ask(plugin, player,
                BedrockForms.line(key + ".title", values),
                BedrockForms.line(key + ".prompt", values),
                BedrockForms.line(key + ".field", values),
                start, answer)) {
            // When the form cannot be shown, ask() falls through to the dialog or chat prompt.
            return;
        }

        if (VersionUtils.isPaperServer() && ServerVersion.isGreaterEqualThan(ServerVersion.v1_21_R7)) {
            DialogUtil.askForInput(player, plain(key + ".title", values),
                    plain(key + ".field", values), colored(key + ".prompt", values), start, synced);
            return;
        }

        player.sendMessage(Translations.t(key + ".chat", values));
        TextReader.askForInput(Translations.getProvider(), player, synced);
    }

    /** The translated line with its § colour codes turned back into &. */
    private static String colored(String key, Object... values) {
        // Only the first line of the translation is used.
        return Translations.t(key, values)[0].replace('§', '&');
    }

    /** The translated line without colours. */
    private static String plain(String key, Object... values) {
        return Translations.t(Translatable.key(key, values).colorless())[0];
    }
}
