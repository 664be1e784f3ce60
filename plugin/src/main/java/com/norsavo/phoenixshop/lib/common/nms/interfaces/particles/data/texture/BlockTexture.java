package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.texture;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.ParticleData;

import lombok.Getter;

import org.bukkit.Material;

/**
 * Block whose texture a particle shows.
 */
@Getter
public class BlockTexture extends ParticleData {
    private final Material material;

    public BlockTexture(Particle effect, Material material) {
        super(effect);
        this.material = material;
    }
}
