/*
 * Holds a block's five sounds plus a volume and pitch as mutable properties whose getters, setters
 * and no-argument constructor come from Lombok.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R9;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Sound;

/**
 * <p>
 * Container for block sounds.
 * </p>
 */
@Getter
@Setter
@NoArgsConstructor
public class BlockSoundsImpl implements BlockSounds {
    private Sound breakSound;
    private Sound hitSound;
    private Sound stepSound;
    private Sound placeSound;
    private Sound fallSound;

    /**
     * Until set, volume and pitch are 0 and each sound is null, because the no-argument
     * constructor leaves every field at its Java default.
     */
    private float volume;
    private float pitch;
}
