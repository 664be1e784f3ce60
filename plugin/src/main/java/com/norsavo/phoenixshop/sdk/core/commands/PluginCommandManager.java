/*
 * Base for command managers. It holds the plugin, the list of registered commands and the
 * resolvers that PluginCommand uses to turn argument text into parameter values. Subclasses decide
 * how commands are registered and unregistered.
 */
package com.norsavo.phoenixshop.sdk.core.commands;

import com.norsavo.phoenixshop.sdk.api.plugin.Plugin;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.CommandManager;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.CommandResolvers;
import com.norsavo.phoenixshop.sdk.core.internal.DefaultCommandResolvers;
import com.norsavo.phoenixshop.sdk.api.exceptions.NotImplementedException;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public abstract class PluginCommandManager<T extends PluginCommand> implements CommandManager {
    protected final Plugin plugin;
    protected final List<T> registeredCommands = new ArrayList<>();
    @Setter
    protected CommandResolvers resolvers;

    public PluginCommandManager(Plugin plugin) {
        this.plugin = plugin;
        // Every manager starts with resolvers that point back to itself.
        this.resolvers = new DefaultCommandResolvers(this);
    }

    /**
     * Get the command resolvers attached to this manager
     * @return the resolvers, as {@link DefaultCommandResolvers}
     */
    @Override
    public DefaultCommandResolvers getResolvers() {
        // If setResolvers stored a different CommandResolvers implementation, this cast throws
        // ClassCastException.
        return (DefaultCommandResolvers) resolvers;
    }

    public abstract boolean registerCommand(T command, boolean replace);

    public abstract boolean unregisterCommand(T command);

    public List<String> getCommandNames() {
        // Throws NotImplementedException on every call.
        throw new NotImplementedException();
    }
}
