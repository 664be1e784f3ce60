/*
 * Adds two argument resolvers to the defaults for this manager. Each consumes exactly one argument
 * from the stack: one turns a name into an online Player, the other into a Players list.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.commands;

import com.norsavo.phoenixshop.sdk.core.internal.DefaultCommandResolvers;
import com.norsavo.phoenixshop.sdk.platforms.server.commands.objects.Players;

import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BukkitCommandResolvers extends DefaultCommandResolvers {

    public BukkitCommandResolvers(ServerCommandManager manager) {
        super(manager);

        registerResolver(Player.class, (context, stack) -> {
            String nextArg = stack.pop();
            return Bukkit.getPlayer(nextArg);
        });

        registerResolver(Players.class, (context, stack) -> {
            String argument = stack.pop();

            // Lowercasing makes "ALL" or "All" match like "all". Any other text is looked up as a
            // single player, and no match gives null rather than an empty list.
            switch (argument.toLowerCase()) {
                case "all", "*" -> {
                    return new Players(Bukkit.getOnlinePlayers());
                }
                default -> {
                    Player player = Bukkit.getPlayer(argument);

                    if (player == null) {
                        return null;
                    }

                    return new Players(Collections.singletonList(player));
                }
            }
        });
    }

}
