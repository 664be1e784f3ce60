// Stand-in for ModelEngine's IAnimationProperty (com.ticxo.modelengine.api.animation.property).
package com.ticxo.modelengine.api.animation.property;

import com.ticxo.modelengine.api.animation.BlueprintAnimation;

/** An animation playing on a model. */
public interface IAnimationProperty {
    BlueprintAnimation getBlueprintAnimation();

    void setForceLoopMode(BlueprintAnimation.LoopMode mode);

    void setForceOverride(BlueprintAnimation.OverrideMode mode);

    /** Ticks played since it started or last looped. */
    double getTime();

    boolean isFinished();

    /** One tick on; false once the animation is over and can be dropped. */
    boolean update();
}
