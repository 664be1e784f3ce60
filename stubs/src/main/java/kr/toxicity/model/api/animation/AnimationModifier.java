// Stand-in for BetterModel's AnimationModifier (kr.toxicity.model.api.animation.AnimationModifier).
package kr.toxicity.model.api.animation;

/** How to play an animation: its iteration, and whether it replaces those playing. */
public record AnimationModifier(AnimationIterator.Type type, boolean override) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AnimationIterator.Type type = AnimationIterator.Type.PLAY_ONCE;
        private boolean override;

        public Builder type(AnimationIterator.Type type) {
            this.type = type;
            return this;
        }

        public Builder override(boolean override) {
            this.override = override;
            return this;
        }

        public AnimationModifier build() {
            return new AnimationModifier(type, override);
        }
    }
}
