// Stand-in for the Bukkit API (org.bukkit.plugin.IllegalPluginAccessException): a plug-in did something it may not do now.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
