/*
 * Callback given the clicking player, the clicked base entity's UUID, and whether it was an
 * attack.
 */
package com.norsavo.phoenixshop.sdk.hooks.modelengine;

import java.util.UUID;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface ModelEngineInteraction {

    void onInteract(Player player, UUID baseEntityUuid, boolean leftClick);
}
