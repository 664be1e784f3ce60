// Stand-in for the Bukkit API (org.bukkit.command.CommandSender): only the members PhoenixShop calls.
package org.bukkit.command;

import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {

    void sendMessage(String message);

    void sendMessage(String... messages);

    void sendMessage(UUID sender, String message);

    Server getServer();

    String getName();

    Spigot spigot();

    /** The Spigot chat-component side of a sender. */
    class Spigot {

        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
