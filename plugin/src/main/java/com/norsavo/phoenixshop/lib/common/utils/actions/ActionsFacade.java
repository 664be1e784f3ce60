/*
 * Parses configured action lines and runs the resulting Actions in order for one player, doing
 * nothing if the player is offline. executeActions first moves itself onto the scheduler thread
 * that owns the player. A DelayAction then ends the current pass and schedules a new call holding
 * only the actions still left, so a list can pause and resume.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions;

import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionArgumentException;
import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionException;
import com.norsavo.phoenixshop.lib.common.utils.actions.internal.DelayAction;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class ActionsFacade {

    public static void executeSerializedActions(ActionsFactory factory, ServerPlugin plugin, Collection<String> serializedActions, Player player) {
        if (!player.isOnline()) return;
        List<Action> actions = new ArrayList<>();
        // Every line is parsed before any action runs, so an unknown action name throws
        // IllegalArgumentException and nothing executes.
        for (String rawAction : serializedActions) actions.add(factory.unserialize(rawAction));
        executeActions(plugin, actions, player);
    }

    public static void executeSerializedActions(ActionsFactory factory, ServerPlugin plugin, Collection<String> serializedActions, OfflinePlayer player) {
        if (!player.isOnline()) return;
        List<Action> actions = new ArrayList<>();
        for (String rawAction : serializedActions) actions.add(factory.unserialize(rawAction));
        executeActions(plugin, actions, player);
    }

    public static void executeActions(ServerPlugin plugin, Collection<Action> actions, OfflinePlayer player) {
        if (!player.isOnline()) return;
        Player owner = player.getPlayer();

        if (owner == null) return;

        if (!plugin.getScheduler().isOwnedByCurrentThread(owner)) {
            // Make a new array list to avoid modifying the original collection
            List<Action> pending = new ArrayList<>(actions);
            plugin.getScheduler().runSync(owner, () -> executeActions(plugin, pending, player));
            return;
        }
        // Make a new array list to avoid modifying the original collection
        List<Action> copy = new ArrayList<>(actions);
        for (Action action : actions) {
            // Removing each action before handling it leaves copy holding exactly the actions
            // after the current one, and that is what a delay hands to its continuation.
            copy.remove(action);
            if (action instanceof DelayAction) {
                // The cast truncates: 0.5 s gives 10 ticks, while 0.04 s gives 0.8 and so 0, which
                // skips the delay and carries on at once.
                double delay = ((DelayAction) action).getDelaySeconds();
                // Convert seconds to ticks (20 ticks = 1 second)
                int delayTicks = (int) (delay * 20);
                if (delayTicks > 0) {
                    Player current = player.getPlayer();
                    if (current == null) break;
                    plugin.getScheduler().runSync(current, () -> executeActions(plugin, copy, player), delayTicks);
                    return; // Schedule continuation
                }
            } else {
                // If the player has left, the remaining actions are dropped.
                Player online = player.getPlayer();
                if (online == null) break;
                try {
                    action.execute(new ActionExecutor(action, plugin, online));
                } catch (ActionExecutionArgumentException e) {
                    online.sendMessage("§cAn error occurred while processing an action:");
                    online.sendMessage("§7Invalid arguments for action \"" + action.getName() + "\". Expected syntax: " + action.getArgumentsSyntax());
                    plugin.getLogger().warn("Invalid arguments for action \"" + action.getName() + "\". Expected syntax: " + action.getArgumentsSyntax());
                } catch (ActionExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
