/*
 * Mutable holder for a block's five sounds plus a shared volume and pitch, with Lombok generating
 * every getter, setter and the no-argument constructor; until set, the sounds are null and volume
 * and pitch are 0.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R5;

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
