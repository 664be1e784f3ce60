/*
 * Registers this plugin's commands directly into the server's command map and removes them again,
 * reaching Bukkit's internal map and its label table by reflection in init, which must therefore
 * run before any registration. Each ServerCommand gets an anonymous Bukkit Command that forwards
 * execute and tab completion back to it with this manager. The registeredCommands list and each
 * command's binding are updated together: the binding is set first on register and cleared before
 * removal from the list on unregister.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.commands;

import com.norsavo.phoenixshop.sdk.api.utilities.Validate;
import com.norsavo.phoenixshop.sdk.core.commands.PluginCommandManager;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.SimplePluginManager;

@Getter
public class ServerCommandManager extends PluginCommandManager<ServerCommand> {

    private SimpleCommandMap bukkitCommandMap;
    /**
     * Live label-to-command table of the Bukkit command map, holding both plain labels and
     * prefix:label keys. It stays an empty private map if the reflective lookup fails.
     */
    private Map<String, Command> bukkitKnownCommands;

    public ServerCommandManager(ServerPlugin plugin) {
        super(plugin);
        setResolvers(new BukkitCommandResolvers(this));
    }

    @Override
    public void init() throws Exception {
        SimplePluginManager pluginManager = (SimplePluginManager) Bukkit.getServer().getPluginManager();
        Field f = SimplePluginManager.class.getDeclaredField("commandMap");
        f.setAccessible(true);

        bukkitCommandMap = (SimpleCommandMap) f.get(pluginManager);
        bukkitKnownCommands = new HashMap<>();

        // A failure here is only logged, so init completes and later unregistering works on the
        // empty map without touching Bukkit's table.
        try {
            Field field = SimpleCommandMap.class.getDeclaredField("knownCommands");
            field.setAccessible(true);
            bukkitKnownCommands = (Map<String, Command>) field.get(bukkitCommandMap);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            plugin.getLogger().error("Failed to access knownCommands via reflection", e);
        }
    }

    @Override
    public void load() throws Exception {
    }

    @Override
    public void unload() throws Exception {
    }

    @Override
    public void reload() throws Exception {
    }

    @Override
    public List<String> getCommandNames() {
        // Lists each command's name followed by its aliases. For example, "shop" with aliases s
        // and store gives shop, s, store. Duplicates across commands are kept.
        return registeredCommands.stream()
                .flatMap(c -> Stream.concat(Stream.of(c.getName()), c.getAliases().stream()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean registerCommand(ServerCommand command, boolean enabled) {
        // For a plugin named "PhoenixShop" the prefix is "phoenixshop".
        String fallbackPrefix = plugin.getName().toLowerCase().trim();
        Command bukkitCommand = new Command(command.getName(), command.getDescription(), "/", command.getAliases()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return command.execute(ServerCommandManager.this, sender, label, args);
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
                return command.tabComplete(ServerCommandManager.this, sender, alias, args);
            }
        };

        // Binding first makes a second registration of the same command fail before it is added to
        // the list again.
        command.register(bukkitCommand);

        synchronized (registeredCommands) {
            registeredCommands.add(command);
        }

        // Disabled commands are kept in the list and bound, but never placed in the server map. A
        // false result from the map is only logged, and the command still counts as enabled and
        // registered.
        if (enabled) {
            boolean registered = bukkitCommandMap.register(fallbackPrefix, bukkitCommand);
            if (!registered) {
                plugin.getLogger().warn("Command \"" + command.getName() + "\" not registered correctly. Perhaps already registered?");
            }
        }

        command.setEnabled(enabled);

        return true;
    }

    @Override
    public boolean unregisterCommand(ServerCommand command) {
        Validate.notNull(command.getRegisteredCommand(), "Command is not registered");

        Command bukkitCommand = command.getRegisteredCommand();

        // Only enabled commands were put in the server map, so only they need their label and
        // aliases removed there.
        if (command.isEnabled()) {
            String fallbackPrefix = plugin.getName().toLowerCase().trim();
            String label = bukkitCommand.getLabel().toLowerCase(Locale.ENGLISH).trim();
            // For example, label shop with prefix phoenixshop removes phoenixshop:shop, and
            // removes shop only if it still maps to this Command.
            unregister(label, bukkitCommand, false, fallbackPrefix);

            for (String string : bukkitCommand.getAliases()) {
                unregister(string, bukkitCommand, true, fallbackPrefix);
            }

            bukkitCommand.unregister(bukkitCommandMap);
        }

        // Must run while the command is still in registeredCommands, since the binding check
        // accepts a bound command only if this manager lists it.
        command.unregister(this);

        synchronized (registeredCommands) {
            registeredCommands.remove(command);
        }

        return true;
    }

    private synchronized boolean unregister(String label, Command command, boolean isAlias, String fallbackPrefix) {
        label = label.toLowerCase(Locale.ENGLISH).trim();

        boolean removed = bukkitKnownCommands.remove(fallbackPrefix + ":" + label) != null;

        // The plain label is removed only if it still points to this command, so another plugin's
        // command with the same name stays. Plain aliases are handled the same way.
        if (bukkitKnownCommands.get(label) == command) {
            bukkitKnownCommands.remove(label);
        }

        return removed;
    }
}
