package com.norsavo.phoenixshop.sdk.platforms.server.commands;

import com.norsavo.phoenixshop.sdk.api.plugin.commands.components.TabCompletion;
import com.norsavo.phoenixshop.sdk.core.commands.contexts.NodeInvocationContext;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Reusable tab completions for command parameters.
 */
public class TabCompletes {

    /**
     * The names of the players online, in a new list that callers may add to.
     */
    public static final TabCompletion<NodeInvocationContext> ONLINE_PLAYERS = context -> Bukkit.getOnlinePlayers().stream()
            .map(Player::getName)
            .collect(Collectors.toCollection(ArrayList::new));

}
