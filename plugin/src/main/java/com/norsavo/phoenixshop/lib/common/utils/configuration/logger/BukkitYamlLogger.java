/*
 * Sends each formatted line from the parent logger to the Bukkit console sender.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.logger;

import org.bukkit.Bukkit;

public class BukkitYamlLogger extends ConfigYamlLogger {
    @Override
    public void flushRaw(String message) {
        Bukkit.getConsoleSender().sendMessage(message);
    }
}
