// Stand-in for BetterModel's ModelRenderer (kr.toxicity.model.api.data.renderer.ModelRenderer): a
// model ready to be shown, on an entity or at a place.
package kr.toxicity.model.api.data.renderer;

import java.util.Map;
import java.util.Optional;

import kr.toxicity.model.api.data.blueprint.BlueprintAnimation;
import kr.toxicity.model.api.platform.PlatformEntity;
import kr.toxicity.model.api.platform.PlatformLocation;
import kr.toxicity.model.api.tracker.DummyTracker;
import kr.toxicity.model.api.tracker.EntityTracker;

import lombok.Getter;

public class ModelRenderer {
    @Getter
    private final String name;
    @Getter
    private final double height;
    @Getter
    private final int bones;
    private final Map<String, BlueprintAnimation> animations;

    public ModelRenderer(String name, double height, int bones, Map<String, BlueprintAnimation> animations) {
        this.name = name;
        this.height = height;
        this.bones = bones;
        this.animations = animations;
    }

    public Map<String, BlueprintAnimation> animations() {
        return animations;
    }

    public Optional<BlueprintAnimation> animation(String name) {
        return Optional.ofNullable(name == null ? null : animations.get(name));
    }

    /** The model on the entity, tracked under the entity's id. */
    public EntityTracker create(PlatformEntity entity) {
        return new EntityTracker(this, entity.uuid());
    }

    /** The model at a place, with no entity behind it. */
    public DummyTracker create(PlatformLocation location) {
        return new DummyTracker(this, location);
    }
}
