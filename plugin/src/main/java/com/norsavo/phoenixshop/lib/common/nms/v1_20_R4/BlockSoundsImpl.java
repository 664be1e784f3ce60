package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Sound;

/**
 * Plain data holder; volume and pitch default to 0 until set.
 */
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class BlockSoundsImpl implements BlockSounds {
    private Sound breakSound;
    private Sound hitSound;
    private Sound stepSound;
    private Sound placeSound;
    private Sound fallSound;
    private float volume;
    private float pitch;
}
