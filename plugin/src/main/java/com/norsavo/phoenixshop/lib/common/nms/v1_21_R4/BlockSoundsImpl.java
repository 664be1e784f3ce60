/*
 * Holds the sounds a block plays when broken, hit, stepped on, placed or fallen on, plus one
 * volume and pitch shared by all of them; Lombok generates every getter, setter and the empty
 * constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R4;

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
