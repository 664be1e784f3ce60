// Stand-in for ModelEngine's ModelRegistry (com.ticxo.modelengine.api.model.ModelRegistry).
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The model blueprints by id. */
public class ModelRegistry {
    private final Map<String, ModelBlueprint> blueprints = new ConcurrentHashMap<>();

    public void register(String id, ModelBlueprint blueprint) {
        blueprints.put(id, blueprint);
    }

    public ModelBlueprint get(String id) {
        return id == null ? null : blueprints.get(id);
    }

    public Set<String> getKeys() {
        return blueprints.keySet();
    }
}
