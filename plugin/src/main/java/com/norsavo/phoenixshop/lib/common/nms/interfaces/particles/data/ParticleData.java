package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Extra data a particle is spawned with; each kind of data is a subclass.
 */
@Getter
@AllArgsConstructor
public abstract class ParticleData {
    private final Particle effect;
}
