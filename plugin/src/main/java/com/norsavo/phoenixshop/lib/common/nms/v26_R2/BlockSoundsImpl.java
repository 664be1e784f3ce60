/*
 * Mutable holder for a block's five sound events plus one shared volume and pitch. Lombok
 * generates a getter and setter for each field and the no-argument constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Sound;

@NoArgsConstructor
public class BlockSoundsImpl implements BlockSounds {

    @Getter @Setter
    private Sound breakSound;
    @Getter @Setter
    private Sound hitSound;
    @Getter @Setter
    private Sound stepSound;
    @Getter @Setter
    private Sound placeSound;
    @Getter @Setter
    private Sound fallSound;
    @Getter @Setter
    private float volume;
    @Getter @Setter
    private float pitch;

}
