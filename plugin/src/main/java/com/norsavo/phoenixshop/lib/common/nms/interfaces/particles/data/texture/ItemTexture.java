package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.texture;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.ParticleData;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;

/**
 * Item whose texture a particle shows.
 */
@Getter
public class ItemTexture extends ParticleData {
    private final ItemStack itemStack;

    public ItemTexture(Particle effect, ItemStack itemStack) {
        super(effect);
        this.itemStack = itemStack;
    }
}
