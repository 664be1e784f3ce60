/*
 * Mutable holder for a block's break, hit, step, place and fall sounds plus one shared volume and
 * pitch; Lombok generates private fields, getters, setters and a no-argument constructor.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.bukkit.Sound;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@NoArgsConstructor
public class BlockSoundsImpl implements BlockSounds {

    Sound breakSound;
    Sound hitSound;
    Sound stepSound;
    Sound placeSound;
    Sound fallSound;

    float volume;
    float pitch;
}
