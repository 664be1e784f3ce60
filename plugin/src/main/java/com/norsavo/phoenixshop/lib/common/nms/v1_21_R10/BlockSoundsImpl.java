/*
 * Mutable bean holding a block's five sounds with one shared volume and pitch; Lombok generates
 * every getter, setter and the empty constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R10;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Sound;

@Getter
@Setter
@NoArgsConstructor
public class BlockSoundsImpl implements BlockSounds {
    private Sound breakSound;
    private Sound hitSound;
    private Sound stepSound;
    private Sound placeSound;
    private Sound fallSound;
    private float volume;
    private float pitch;
}
