// Stand-in for BetterModel's ModelInteractionHand (kr.toxicity.model.api.nms.ModelInteractionHand).
package kr.toxicity.model.api.nms;

public enum ModelInteractionHand {
    LEFT, RIGHT
}
