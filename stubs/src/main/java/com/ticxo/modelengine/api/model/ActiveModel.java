// Stand-in for ModelEngine's ActiveModel (com.ticxo.modelengine.api.model.ActiveModel): a model as
// shown on an entity.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.animation.handler.AnimationHandler;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ActiveModel {
    private final ModelBlueprint blueprint;
    private final AnimationHandler animationHandler = new AnimationHandler(this);
    @Setter
    private double scale = 1;
    private ModeledEntity modeledEntity;
    private boolean destroyed;

    public ActiveModel(ModelBlueprint blueprint) {
        this.blueprint = blueprint;
    }

    void attach(ModeledEntity entity) {
        modeledEntity = entity;
    }

    public void destroy() {
        destroyed = true;
        animationHandler.forceStopAllAnimations();
        if (modeledEntity != null) modeledEntity.removeModel(blueprint.getName());
    }
}
