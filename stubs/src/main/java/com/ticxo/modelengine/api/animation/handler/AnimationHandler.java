// Stand-in for ModelEngine's AnimationHandler (com.ticxo.modelengine.api.animation.handler.AnimationHandler):
// the animations playing on one model.
package com.ticxo.modelengine.api.animation.handler;

import com.ticxo.modelengine.api.animation.BlueprintAnimation;
import com.ticxo.modelengine.api.animation.property.IAnimationProperty;
import com.ticxo.modelengine.api.animation.property.SimpleProperty;
import com.ticxo.modelengine.api.model.ActiveModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnimationHandler {
    private final ActiveModel model;
    private final Map<String, IAnimationProperty> playing = new ConcurrentHashMap<>();

    public AnimationHandler(ActiveModel model) {
        this.model = model;
    }

    /** The playing animation of this name, or null. */
    public IAnimationProperty getAnimation(String name) {
        return name == null ? null : playing.get(name);
    }

    /** With {@code force} it restarts one of the same name that is playing. */
    public boolean playAnimation(IAnimationProperty property, boolean force) {
        String name = property.getBlueprintAnimation().getName();
        if (!force && playing.containsKey(name)) return false;
        playing.put(name, property);
        return true;
    }

    /** Plays the model's animation of this name at {@code speed}; false when it has none. */
    public boolean playAnimation(String name, double lerpIn, double lerpOut, double speed, boolean force) {
        BlueprintAnimation animation = model.getBlueprint().getAnimations().get(name);
        return animation != null && playAnimation(new SimpleProperty(model, animation, speed), force);
    }

    public void stopAnimation(String name) {
        playing.remove(name);
    }

    public void forceStopAllAnimations() {
        playing.clear();
    }

    /** One tick on; animations that are over stop. */
    public void tick() {
        playing.values().removeIf(property -> !property.update());
    }
}
