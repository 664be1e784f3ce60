package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.color;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;

import lombok.Getter;

/**
 * A coloured dust particle of the given size.
 */
@Getter
public class DustData extends RegularColor {
    private final float size;

    public DustData(Particle effect, int red, int green, int blue, float size) {
        super(effect, red, green, blue);
        this.size = size;
    }
}
