/*
 * Collects one line of chat from a player. askForInput shows a prompt and title and stores a
 * callback under the player's UUID; the listener installed by register takes that player's next
 * chat message, hides it from chat and passes it to the callback through the scheduler, or passes
 * null if the message is "cancel" in any case. A session ends on that first message, on quit, or
 * through cancel.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import com.google.common.collect.Maps;
import com.norsavo.phoenixshop.lib.common.utils.Utilities;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.Translatable;
import com.norsavo.phoenixshop.sdk.core.locales.providers.PluginTranslationsProvider;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class TextReader {
    /**
     * A concurrent map, since AsyncPlayerChatEvent handlers can run off the main thread.
     */
    private static final Map<UUID, Consumer<String>> sessions = Maps.newConcurrentMap();

    public static void register(ServerPlugin plugin) {
        plugin.getEventBus().registerListener(new Listener() {
            @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
            public void onPlayerChat(AsyncPlayerChatEvent event) {
                Player player = event.getPlayer();
                // Removing before handling makes each session answer exactly one message.
                Consumer<String> consumer = sessions.remove(player.getUniqueId());
                if (consumer == null) return;
                boolean cancelled = event.getMessage().equalsIgnoreCase("cancel");
                if(cancelled) {
                    player.sendMessage("§eSession canceled.");
                }
                // The blank title clearing the prompt and the callback both run through runSync,
                // not on the chat thread.
                plugin.getScheduler().runSync(player, () -> {
                    Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(player), "§r", "§r", 0, 1, 10);
                    consumer.accept(cancelled ? null : event.getMessage());
                });
                // Cancelling keeps the answer, including "cancel", from being broadcast as chat.
                event.setCancelled(true);
            }

            @EventHandler
            public void onPlayerQuit(PlayerQuitEvent event) {
                sessions.remove(event.getPlayer().getUniqueId());
            }
        });
    }

    @Deprecated
    public static void askForInput(Player player, Consumer<String> consumer) {
        player.sendMessage("§aTo exit this session type §e\"cancel\"§a.");
        Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(player), "§r", "§aWrite in the chat.", 10, 10000, 0);
        // put replaces any pending callback for this player without calling it.
        sessions.put(player.getUniqueId(), consumer);
    }

    public static void cancel(UUID uuid) {
        sessions.remove(uuid);
    }

    public static void askForInput(PluginTranslationsProvider translation, Player player, Consumer<String> consumer) {
        // Only the first line of each translation is shown.
        player.sendMessage(translation.translate(Translatable.key("readers.exit-session"))[0]);
        Utilities.getNMSFactory().sendTitlePacket(Arrays.asList(player), "§r",
                translation.translate(Translatable.key("readers.write-chat"))[0], 10, 10000, 0);
        sessions.put(player.getUniqueId(), consumer);
    }
}
