/*
 * Interface for a model that is shown to or hidden from individual Bukkit players, and whose
 * animations are played by name or Animation object and stopped or looked up by name.
 */
package com.norsavo.phoenixshop.sdk.api.models;

import org.bukkit.entity.Player;

public interface Model {
    void showToPlayer(Player player);
    void hideFromPlayer(Player player);

    boolean playAnimation(String name, boolean interruptOther);
    boolean playAnimation(Animation animation, boolean interruptOther);
    boolean playAnimation(String name, double inDelay, double outDelay, double blendIn, boolean interruptOther);

    boolean stopAnimation(String name);
    Animation getAnimation(String name);
}
