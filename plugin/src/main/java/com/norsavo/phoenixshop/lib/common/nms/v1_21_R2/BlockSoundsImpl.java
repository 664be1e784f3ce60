/*
 * Plain mutable holder for five block sound effects plus one shared volume and pitch, with Lombok
 * generating a no-argument constructor and every getter and setter.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R2;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.BlockSounds;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.bukkit.Sound;

@NoArgsConstructor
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
