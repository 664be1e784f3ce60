// Stand-in for the Bukkit API (org.bukkit.profile.PlayerProfile): a player's id, name and skin textures.
package org.bukkit.profile;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public interface PlayerProfile extends Cloneable, ConfigurationSerializable {

    UUID getUniqueId();

    String getName();

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);

    boolean isComplete();

    CompletableFuture<PlayerProfile> update();

    PlayerProfile clone();
}
