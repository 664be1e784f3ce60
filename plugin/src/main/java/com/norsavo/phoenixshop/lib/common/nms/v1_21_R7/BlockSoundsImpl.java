/*
 * Mutable bean holding five Bukkit sounds plus a volume and pitch, with Lombok generating a no-arg
 * constructor, getters and setters.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R7;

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
