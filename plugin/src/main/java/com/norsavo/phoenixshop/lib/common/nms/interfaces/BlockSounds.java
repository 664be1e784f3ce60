package com.norsavo.phoenixshop.lib.common.nms.interfaces;

import org.bukkit.Sound;

/**
 * The sounds a block makes, read from the server for one block state, with the volume and pitch
 * they are played at.
 */
public interface BlockSounds {
    Sound getBreakSound();

    Sound getHitSound();

    Sound getStepSound();

    Sound getPlaceSound();

    Sound getFallSound();

    float getVolume();

    float getPitch();
}
