// Stand-in for ModelEngine's SimpleProperty (com.ticxo.modelengine.api.animation.property.SimpleProperty).
package com.ticxo.modelengine.api.animation.property;

import com.ticxo.modelengine.api.animation.BlueprintAnimation;
import com.ticxo.modelengine.api.model.ActiveModel;

import lombok.Getter;
import lombok.Setter;

/** Plays once unless made to loop or hold; a looping one starts over at its end. */
public class SimpleProperty implements IAnimationProperty {
    @Getter
    private final ActiveModel model;
    @Getter
    private final BlueprintAnimation blueprintAnimation;
    @Setter
    private BlueprintAnimation.LoopMode forceLoopMode;
    @Getter
    @Setter
    private BlueprintAnimation.OverrideMode forceOverride;
    @Getter
    private double time;
    private final double speed;
    @Getter
    private boolean finished;

    public SimpleProperty(ActiveModel model, BlueprintAnimation blueprintAnimation) {
        this(model, blueprintAnimation, 1);
    }

    public SimpleProperty(ActiveModel model, BlueprintAnimation blueprintAnimation, double speed) {
        this.model = model;
        this.blueprintAnimation = blueprintAnimation;
        this.speed = speed;
    }

    @Override
    public boolean update() {
        if (finished) return forceLoopMode == BlueprintAnimation.LoopMode.HOLD;
        time += speed;
        if (time < blueprintAnimation.getLength()) return true;
        if (forceLoopMode == BlueprintAnimation.LoopMode.LOOP) {
            time -= blueprintAnimation.getLength();
            return true;
        }
        time = blueprintAnimation.getLength();
        finished = true;
        return forceLoopMode == BlueprintAnimation.LoopMode.HOLD;
    }
}
