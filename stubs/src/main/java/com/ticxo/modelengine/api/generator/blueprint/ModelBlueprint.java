// Stand-in for ModelEngine's ModelBlueprint (com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint).
package com.ticxo.modelengine.api.generator.blueprint;

import com.ticxo.modelengine.api.animation.BlueprintAnimation;
import com.ticxo.modelengine.api.entity.Hitbox;

import java.util.Map;

import lombok.Getter;

/** A model: its animations by name, and its main hitbox when it has an eye height. */
@Getter
public class ModelBlueprint {
    private final String name;
    private final Map<String, BlueprintAnimation> animations;
    private final Hitbox mainHitbox;

    public ModelBlueprint(String name, double eyeHeight, Map<String, BlueprintAnimation> animations) {
        this.name = name;
        this.animations = animations;
        this.mainHitbox = eyeHeight > 0 ? new Hitbox(eyeHeight) : null;
    }
}
