// Stand-in for ModelEngine's ModeledEntity (com.ticxo.modelengine.api.model.ModeledEntity): an entity
// and the models it wears.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.entity.BaseEntity;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public class ModeledEntity {
    @Getter
    private final BaseEntity<?> base;
    private final Runnable onDestroy;
    private final Map<String, ActiveModel> models = new ConcurrentHashMap<>();

    public ModeledEntity(BaseEntity<?> base, Runnable onDestroy) {
        this.base = base;
        this.onDestroy = onDestroy;
    }

    public Optional<ActiveModel> getModel(String modelId) {
        return Optional.ofNullable(modelId == null ? null : models.get(modelId));
    }

    /** Puts the model on the entity; with {@code override} it takes the place of one of the same id. */
    public void addModel(ActiveModel model, boolean override) {
        if (override) models.put(model.getBlueprint().getName(), model);
        else models.putIfAbsent(model.getBlueprint().getName(), model);
        model.attach(this);
    }

    void removeModel(String modelId) {
        models.remove(modelId);
    }

    public void destroy() {
        models.clear();
        onDestroy.run();
    }

    /** One server tick of every model's animations. */
    public void tick() {
        for (ActiveModel model : new ArrayList<>(models.values())) model.getAnimationHandler().tick();
    }
}
