/*
 * Holds the action being run, the plugin and the online player, and is what ActionsFacade passes
 * to Action.execute.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions;

import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.entity.Player;

@Getter
@RequiredArgsConstructor
public class ActionExecutor {
    private final Action action;
    private final ServerPlugin plugin;
    private final Player player;
}
