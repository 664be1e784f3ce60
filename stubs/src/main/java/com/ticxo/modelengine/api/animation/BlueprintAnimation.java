// Stand-in for ModelEngine's BlueprintAnimation (com.ticxo.modelengine.api.animation.BlueprintAnimation).
package com.ticxo.modelengine.api.animation;

import lombok.Getter;

/** An animation of a model, {@code length} ticks long. */
@Getter
public class BlueprintAnimation {
    public enum LoopMode {
        ONCE, HOLD, LOOP
    }

    public enum OverrideMode {
        ADD, OVERRIDE
    }

    private final String name;
    private final int length;

    public BlueprintAnimation(String name, int length) {
        this.name = name;
        this.length = length;
    }
}
