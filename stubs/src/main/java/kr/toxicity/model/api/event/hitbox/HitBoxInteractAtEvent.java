// Stand-in for BetterModel's HitBoxInteractAtEvent (kr.toxicity.model.api.event.hitbox): a player
// clicked a model's hitbox.
package kr.toxicity.model.api.event.hitbox;

import java.util.Optional;

import kr.toxicity.model.api.nms.ModelInteractionHand;
import kr.toxicity.model.api.platform.PlatformPlayer;
import kr.toxicity.model.api.tracker.EntityTrackerRegistry;

import lombok.Getter;

@Getter
public class HitBoxInteractAtEvent {
    /** The hitbox clicked, on the entity of a tracker registry. */
    public record HitBox(EntityTrackerRegistry source) {
        public Optional<EntityTrackerRegistry> registry() {
            return Optional.ofNullable(source);
        }
    }

    private final PlatformPlayer who;
    private final HitBox hitBox;
    private final ModelInteractionHand hand;

    public HitBoxInteractAtEvent(PlatformPlayer who, HitBox hitBox, ModelInteractionHand hand) {
        this.who = who;
        this.hitBox = hitBox;
        this.hand = hand;
    }
}
