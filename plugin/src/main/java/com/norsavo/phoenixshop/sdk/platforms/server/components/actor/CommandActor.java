/*
 * Wraps a Bukkit command sender as the plugin's Actor. Permission checks and messages go straight
 * to the sender, and senders that are not players get a UUID derived from their name.
 */
package com.norsavo.phoenixshop.sdk.platforms.server.components.actor;

import com.norsavo.phoenixshop.sdk.api.internal.Actor;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link Actor} backed by a Bukkit {@link CommandSender}.
 */
public class CommandActor implements Actor {

    private CommandSender sender;

    public CommandActor(CommandSender sender) {
        this.sender = sender;
    }

    @Override
    public CommandSender raw() {
        return sender;
    }

    @Override
    public boolean isPlayer() {
        return sender instanceof Player;
    }

    @Override
    public @NotNull UUID getUniqueId() {
        // Players keep their real UUID. Other senders, such as the console, get a name-based UUID
        // built from the UTF-8 bytes of their name, so the same name always yields the same UUID.
        if(isPlayer()) {
            return ((Player) sender).getUniqueId();
        } else {
            return UUID.nameUUIDFromBytes(sender.getName().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public void sendMessage(String... message) {
        sender.sendMessage(message);
    }
}
