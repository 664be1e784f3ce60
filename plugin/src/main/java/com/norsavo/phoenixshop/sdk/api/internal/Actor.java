package com.norsavo.phoenixshop.sdk.api.internal;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an actor in the plugin system, usually associated with command senders.
 *
 */
public interface Actor {
    /**
     * Retrieves the raw object wrapped by this implementation.
     *
     * @return the raw object
     */
    Object raw();

    /**
     * Checks if the actor is a player.
     *
     * @return true if the actor is a player, false otherwise.
     */
    boolean isPlayer();

    /**
     * Retrieves the unique identifier for this actor.
     *
     * @return a UUID uniquely identifying the actor.
     */
    @NotNull
    UUID getUniqueId();

    /**
     * Checks if the actor has a specific permission.
     *
     * @param permission the permission string to check.
     * @return true if the actor has the specified permission, false otherwise.
     */
    boolean hasPermission(String permission);


    /**
     * Sends a message to this actor.
     *
     * @param messages the message to send.
     */
    void sendMessage(String... messages);
}
