// Stand-in for ModelEngine's Hitbox (com.ticxo.modelengine.api.entity.Hitbox).
package com.ticxo.modelengine.api.entity;

import lombok.Getter;

public class Hitbox {
    @Getter
    private final double eyeHeight;

    public Hitbox(double eyeHeight) {
        this.eyeHeight = eyeHeight;
    }
}
