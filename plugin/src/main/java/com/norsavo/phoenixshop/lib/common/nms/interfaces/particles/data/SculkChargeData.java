package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;

import lombok.Getter;

/**
 * Roll angle, in radians, of a sculk charge particle.
 */
@Getter
public class SculkChargeData extends ParticleData {
    private final float roll;

    public SculkChargeData(Particle effect, float roll) {
        super(effect);
        this.roll = roll;
    }
}
