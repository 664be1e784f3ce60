// Stand-in for BetterModel's AnimationIterator (kr.toxicity.model.api.animation.AnimationIterator).
package kr.toxicity.model.api.animation;

/** How an animation goes on at its end. */
public interface AnimationIterator {
    enum Type {
        PLAY_ONCE, LOOP, HOLD_ON_LAST
    }
}
