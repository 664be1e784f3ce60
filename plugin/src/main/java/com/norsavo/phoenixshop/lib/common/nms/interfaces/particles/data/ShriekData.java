package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;

import lombok.Getter;

/**
 * Delay in ticks before a shriek particle shows.
 */
@Getter
public class ShriekData extends ParticleData {
    private final int delay;

    public ShriekData(Particle effect, int delay) {
        super(effect);
        this.delay = delay;
    }
}
