/*
 * Mutable holder for five block sounds plus one shared volume and pitch; Lombok generates the
 * getters, setters and no-argument constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R1;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Sound;

@Getter
@Setter
@NoArgsConstructor
public class BlockSoundsImpl implements BlockSounds {
    private Sound breakSound, hitSound, stepSound, placeSound, fallSound;
    private float volume, pitch;
}
