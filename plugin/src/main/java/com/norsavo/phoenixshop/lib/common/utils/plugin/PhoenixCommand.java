package com.norsavo.phoenixshop.lib.common.utils.plugin;

import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract class that represents a custom command in Bukkit, including tab completion functionality.
 * This class is expected to be extended by other command classes that implement specific command logic.
 */
public abstract class PhoenixCommand extends Command implements PluginIdentifiableCommand, TabCompleter {

    /**
     * The plugin instance to which the command belongs.
     */
    protected JavaPlugin plugin;

    /**
     * Constructor to create a command with only a name.
     *
     * @param plugin The plugin interface instance.
     * @param name The name of the command.
     */
    public PhoenixCommand(ServerPlugin plugin, String name) {
        // Delegates with the underlying JavaPlugin from getOriginal, so getPlugin returns that
        // object and not the ServerPlugin wrapper.
        this(plugin.getOriginal(), name);
    }

    /**
     * Constructor to create a command with a name, description, and list of aliases.
     *
     * @param plugin The plugin interface instance.
     * @param name The name of the command.
     * @param description The description of the command.
     * @param aliases The list of aliases for the command.
     */
    public PhoenixCommand(ServerPlugin plugin, @NotNull String name, @NotNull String description, @NotNull List<String> aliases) {
        this(plugin.getOriginal(), name, description, aliases);
    }

    /**
     * Constructor to create a command with a name, description, and variable number of aliases.
     *
     * @param plugin The plugin interface instance.
     * @param name The name of the command.
     * @param description The description of the command.
     * @param aliases Variable list of aliases for the command.
     */
    public PhoenixCommand(ServerPlugin plugin, @NotNull String name, @NotNull String description, @NotNull String... aliases) {
        this(plugin.getOriginal(), name, description, aliases);
    }

    /**
     * Constructor to create a command with only a name.
     *
     * @param plugin The plugin instance.
     * @param name The name of the command.
     */
    public PhoenixCommand(JavaPlugin plugin, String name) {
        // Only the name is given here, so description, usage and aliases keep the Command
        // defaults.
        super(name);

        this.plugin = plugin;
    }

    /**
     * Constructor to create a command with a name, description, and list of aliases.
     *
     * @param plugin The plugin instance.
     * @param name The name of the command.
     * @param description The description of the command.
     * @param aliases The list of aliases for the command.
     */
    public PhoenixCommand(JavaPlugin plugin, @NotNull String name, @NotNull String description, @NotNull List<String> aliases) {
        // The usage message is always "/" followed by the command name, e.g. "/shop" for the name
        // "shop".
        super(name, description, "/" + name, aliases);

        this.plugin = plugin;
    }

    /**
     * Constructor to create a command with a name, description, and variable number of aliases.
     *
     * @param plugin The plugin instance.
     * @param name The name of the command.
     * @param description The description of the command.
     * @param aliases Variable list of aliases for the command.
     */
    public PhoenixCommand(JavaPlugin plugin, @NotNull String name, @NotNull String description, @NotNull String... aliases) {
        // Arrays.asList gives a fixed-size view of the varargs array; an empty varargs gives no
        // aliases.
        super(name, description, "/" + name, Arrays.asList(aliases));

        this.plugin = plugin;
    }

    /**
     * Method to be implemented by subclasses to handle the command execution.
     *
     * @param sender The entity executing the command (player or console).
     * @param commands The command object.
     * @param commandLabel The command string (e.g., "command").
     * @param arguments The arguments provided with the command.
     */
    public abstract void onCommand(CommandSender sender, Command commands, String commandLabel, String[] arguments);

    /**
     * Method to handle tab completion for the command.
     * Can be overridden by subclasses to provide tab completions based on the command context.
     *
     * @param sender The entity pressing the tab key (player or console).
     * @param commands The command object.
     * @param commandLabel The command string (e.g., "command").
     * @param arguments The arguments currently typed.
     * @return A list of potential tab completion results.
     */
    public List<String> onTabComplete(CommandSender sender, Command commands, String commandLabel, final String[] arguments) {
        // Returns a new mutable empty list, so by default no suggestions are offered.
        return new ArrayList<>();
    }

    /**
     * Overrides the default execute method from Command.
     * Executes the custom onCommand logic.
     *
     * @param sender The entity executing the command (player or console).
     * @param commandLabel The command string (e.g., "command").
     * @param arguments The arguments provided with the command.
     * @return Always returns true since the command logic is handled in onCommand.
     */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] arguments) {
        // Any result from the subclass is ignored; execute always reports success to Bukkit.
        onCommand(sender, this, commandLabel, arguments);
        // Returning true means Bukkit never prints the usage message for this command.
        return true;
    }

    /**
     * Overrides the default tabComplete method from Command.
     * Executes the custom onTabComplete logic.
     *
     * @param sender The entity pressing the tab key.
     * @param alias The alias used to trigger the command.
     * @param args The arguments currently typed.
     * @return A list of potential tab completions.
     * @throws IllegalArgumentException If the arguments are invalid.
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        return onTabComplete(sender, this, alias, args);
    }

    /**
     * Retrieves the plugin instance associated with the command.
     *
     * @return The plugin instance.
     */
    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Filters and sorts a stream of strings based on a given input string.
     * The strings are compared case-insensitively, and the first position of the input string is used for sorting.
     *
     * @param inputs The stream of strings to be filtered and sorted.
     * @param input The input string to filter against.
     * @return A sorted and filtered list of strings.
     */
    public List<String> filter(Stream<String> inputs, final String input) {
        // An empty input keeps every string unfiltered and in its original order.
        if (input.length() > 0) {
            // Every match starts with the input, so indexOf is always 0 and the sort key ties; the
            // stable sort keeps the source order. E.g. input "ab" on [Abc, xab, abd] gives [Abc,
            // abd].
            inputs = inputs.filter(s -> s.toLowerCase().startsWith(input.toLowerCase()))
                    .sorted(Comparator.comparing(s -> s.toLowerCase().indexOf(input.toLowerCase())));
        }
        return inputs.collect(Collectors.toList());
    }

    /**
     * Filters and sorts a collection of strings based on a given input string.
     *
     * @param inputs The collection of strings to be filtered and sorted.
     * @param input The input string to filter against.
     * @return A sorted and filtered list of strings.
     */
    public List<String> filter(Collection<String> inputs, final String input) {
        // The collection's stream is consumed here; the collection itself is left unchanged.
        return filter(inputs.stream(), input);
    }

    /**
     * Retrieves a list of online players visible to the command sender.
     * If the sender is a player, only the players visible to them will be returned.
     *
     * @param sender The command sender.
     * @return A collection of visible online players.
     */
    public Collection<? extends Player> getVisiblePlayers(CommandSender sender) {
        // Non-player senders such as the console see every online player.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            // Collected into a new list, so the result is a snapshot and does not follow later
            // joins or quits.
            return Bukkit.getOnlinePlayers().stream()
                    .filter(p -> player.canSee(p))
                    .collect(Collectors.toList());
        }
        return Bukkit.getOnlinePlayers();
    }
}
