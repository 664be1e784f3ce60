package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.color;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.ParticleData;

import lombok.Getter;

/**
 * A particle colour; each channel goes from 0 to 255.
 */
@Getter
public class RegularColor extends ParticleData {
    private final int red;
    private final int green;
    private final int blue;

    public RegularColor(Particle effect, int red, int green, int blue) {
        super(effect);
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
