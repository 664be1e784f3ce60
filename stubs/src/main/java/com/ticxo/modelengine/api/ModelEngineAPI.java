// Stand-in for ModelEngine's API (com.ticxo.modelengine.api.ModelEngineAPI).
package com.ticxo.modelengine.api;

import com.ticxo.modelengine.api.entity.BaseEntity;
import com.ticxo.modelengine.api.generator.ModelGenerator;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModelRegistry;
import com.ticxo.modelengine.api.model.ModeledEntity;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import org.bukkit.plugin.Plugin;

public class ModelEngineAPI {
    private static ModelEngineAPI api;
    @Getter
    private final Plugin plugin;
    @Getter
    private final ModelRegistry modelRegistry;
    @Getter
    private final ModelGenerator modelGenerator;
    private final Map<UUID, ModeledEntity> modeledEntities = new ConcurrentHashMap<>();

    private ModelEngineAPI(Plugin plugin, ModelRegistry modelRegistry, ModelGenerator modelGenerator) {
        this.plugin = plugin;
        this.modelRegistry = modelRegistry;
        this.modelGenerator = modelGenerator;
    }

    /** Set by the plug-in when it is enabled, cleared (all null) when it is disabled. */
    public static void start(Plugin plugin, ModelRegistry registry, ModelGenerator generator) {
        api = plugin == null ? null : new ModelEngineAPI(plugin, registry, generator);
    }

    public static ModelEngineAPI getAPI() {
        if (api == null) throw new IllegalStateException("ModelEngine is not enabled");
        return api;
    }

    /** Null for an unknown model. */
    public static ModelBlueprint getBlueprint(String modelId) {
        return getAPI().modelRegistry.get(modelId);
    }

    /** A new model of the blueprint, on no entity yet; null for an unknown model. */
    public static ActiveModel createActiveModel(String modelId) {
        ModelBlueprint blueprint = getBlueprint(modelId);
        return blueprint == null ? null : new ActiveModel(blueprint);
    }

    public static ModeledEntity createModeledEntity(BaseEntity<?> base) {
        ModeledEntity entity = new ModeledEntity(base, () -> getAPI().modeledEntities.remove(base.getUUID()));
        getAPI().modeledEntities.put(base.getUUID(), entity);
        return entity;
    }

    /** The modeled entity whose base has this id, or null. */
    public static ModeledEntity getModeledEntity(UUID baseId) {
        return getAPI().modeledEntities.get(baseId);
    }

    /** One server tick: the animations of every model move on. */
    public static void tick() {
        if (api == null) return;
        for (ModeledEntity entity : new ArrayList<>(api.modeledEntities.values())) entity.tick();
    }
}
