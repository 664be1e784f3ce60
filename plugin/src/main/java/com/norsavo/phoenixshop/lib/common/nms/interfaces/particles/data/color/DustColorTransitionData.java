package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.data.color;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.particles.Particle;

import lombok.Getter;

/**
 * Dust that fades from its colour to the fade colour; each channel goes from 0 to 255.
 */
@Getter
public class DustColorTransitionData extends DustData {
    private final int fadeRed;
    private final int fadeGreen;
    private final int fadeBlue;

    public DustColorTransitionData(Particle effect, int red, int green, int blue, int fadeRed, int fadeGreen, int fadeBlue, float size) {
        super(effect, red, green, blue, size);
        this.fadeRed = fadeRed;
        this.fadeGreen = fadeGreen;
        this.fadeBlue = fadeBlue;
    }
}
