/*
 * Adapts the SDK's Logger interface to the java.util.logging Logger of the Bukkit plugin behind a
 * ServerPlugin, fetching that logger through getOriginal() on every call instead of holding it.
 * info, warn and error map to INFO, WARNING and SEVERE, and the Throwable overloads pass the
 * exception along so its stack trace is logged.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.components;

import com.norsavo.phoenixshop.sdk.api.logger.Logger;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.logging.Level;

public class ServerLogger implements Logger {

    private ServerPlugin plugin;

    public ServerLogger(ServerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void info(String message) {
        plugin.getOriginal().getLogger().info(message);
    }

    @Override
    public void warn(String message) {
        plugin.getOriginal().getLogger().warning(message);
    }

    @Override
    public void error(String message) {
        plugin.getOriginal().getLogger().severe(message);
    }

    @Override
    public void info(String message, Throwable t) {
        plugin.getOriginal().getLogger().log(Level.INFO, message, t);
    }

    @Override
    public void warn(String message, Throwable t) {
        plugin.getOriginal().getLogger().log(Level.WARNING, message, t);
    }

    @Override
    public void error(String message, Throwable t) {
        plugin.getOriginal().getLogger().log(Level.SEVERE, message, t);
    }

    @Override
    public void debug(String message) {
        // The debug flag is read on every call; when it is set, the line goes out at WARNING level
        // with "[DEBUG]" joined straight to the message, with no space between them.
        if (plugin.isDebugEnabled())
            plugin.getOriginal().getLogger().log(Level.WARNING, "[DEBUG]" + message);
    }

    @Override
    public void debug(String message, Throwable t) {
        if (plugin.isDebugEnabled())
            plugin.getOriginal().getLogger().log(Level.WARNING, "[DEBUG]" + message, t);
    }
}
