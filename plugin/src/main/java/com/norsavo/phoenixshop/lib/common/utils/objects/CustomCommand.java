/*
 * Adds tab-completion helpers to a Bukkit command executor: a case-insensitive prefix filter over
 * candidate names, and the online players limited to those a player sender can see.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public interface CustomCommand extends CommandExecutor, TabCompleter {

    default List<String> filter(Stream<String> stream, String filter) {
        // An empty filter returns every input in its original order. Otherwise filter "s" keeps
        // "Steve" and "Sam" and drops "alex"; every kept name starts with the filter, so its index
        // is 0 for all and the sort keeps their incoming order.
        if(filter.length() > 0) {
            stream = stream.filter(name -> name.toLowerCase().startsWith(filter.toLowerCase()))
                    .sorted(Comparator.comparing(name -> name.toLowerCase().indexOf(filter.toLowerCase())));
        }
        return stream.collect(Collectors.toList());
    }

    default List<String> filter(Collection<String> inputs, String filter) {
        return filter(inputs.stream(), filter);
    }

    default Collection<? extends Player> getVisiblePlayers(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            return Bukkit.getOnlinePlayers().stream().filter(p -> player.canSee(p)).collect(Collectors.toList());
        }
        // Non-player senders, such as the console, get every online player.
        return Bukkit.getOnlinePlayers();
    }
}
