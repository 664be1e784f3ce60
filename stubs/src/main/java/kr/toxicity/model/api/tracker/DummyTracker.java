// Stand-in for BetterModel's DummyTracker (kr.toxicity.model.api.tracker.DummyTracker): a model at a
// place, with no entity behind it.
package kr.toxicity.model.api.tracker;

import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.platform.PlatformLocation;
import kr.toxicity.model.api.platform.PlatformPlayer;

import lombok.Getter;

public class DummyTracker extends Tracker {
    @Getter
    private final PlatformLocation location;

    public DummyTracker(ModelRenderer renderer, PlatformLocation location) {
        super(renderer);
        this.location = location;
    }

    /** Shows the model to the player now. */
    public void spawn(PlatformPlayer player) {
        viewers.add(player.uuid());
    }
}
