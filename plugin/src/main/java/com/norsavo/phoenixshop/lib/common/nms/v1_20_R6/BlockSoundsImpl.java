/*
 * Mutable holder for a block's break, hit, step, place and fall sounds plus a volume and pitch,
 * with Lombok generating every getter and setter.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R6;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Sound;

@Getter
@Setter
public class BlockSoundsImpl implements BlockSounds {
    private Sound breakSound;
    private Sound hitSound;
    private Sound stepSound;
    private Sound placeSound;
    private Sound fallSound;
    private float volume;
    private float pitch;
}
