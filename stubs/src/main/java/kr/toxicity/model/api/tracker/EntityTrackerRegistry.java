// Stand-in for BetterModel's EntityTrackerRegistry (kr.toxicity.model.api.tracker.EntityTrackerRegistry):
// the models on one entity.
package kr.toxicity.model.api.tracker;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EntityTrackerRegistry {
    private static final Map<UUID, EntityTrackerRegistry> REGISTRIES = new ConcurrentHashMap<>();
    private final UUID uuid;
    private final List<EntityTracker> trackers = new CopyOnWriteArrayList<>();

    private EntityTrackerRegistry(UUID uuid) {
        this.uuid = uuid;
    }

    /** The entity's registry; empty when no model is on the entity. */
    public static EntityTrackerRegistry registry(UUID entity) {
        EntityTrackerRegistry registry = REGISTRIES.get(entity);
        return registry != null ? registry : new EntityTrackerRegistry(entity);
    }

    static EntityTrackerRegistry add(UUID entity, EntityTracker tracker) {
        EntityTrackerRegistry registry = REGISTRIES.computeIfAbsent(entity, EntityTrackerRegistry::new);
        registry.trackers.add(tracker);
        return registry;
    }

    void remove(EntityTracker tracker) {
        trackers.remove(tracker);
        if (trackers.isEmpty()) REGISTRIES.remove(uuid, this);
    }

    public UUID uuid() {
        return uuid;
    }

    /** The first model put on the entity, or null. */
    public EntityTracker first() {
        return trackers.isEmpty() ? null : trackers.get(0);
    }
}
