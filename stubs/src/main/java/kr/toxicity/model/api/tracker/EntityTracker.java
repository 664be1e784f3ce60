// Stand-in for BetterModel's EntityTracker (kr.toxicity.model.api.tracker.EntityTracker): a model on
// an entity, kept in the entity's tracker registry until closed.
package kr.toxicity.model.api.tracker;

import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.platform.PlatformPlayer;

import java.util.UUID;

public class EntityTracker extends Tracker {
    private final EntityTrackerRegistry registry;

    public EntityTracker(ModelRenderer renderer, UUID entity) {
        super(renderer);
        registry = EntityTrackerRegistry.add(entity, this);
    }

    public EntityTrackerRegistry registry() {
        return registry;
    }

    /** The player sees the model from when the entity is next shown to it. */
    public void markPlayerForSpawn(PlatformPlayer player) {
        viewers.add(player.uuid());
    }

    @Override
    public void close() {
        super.close();
        registry.remove(this);
    }
}
