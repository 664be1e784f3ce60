// Stand-in for BetterModel's RenderedBone (kr.toxicity.model.api.bone.RenderedBone): one part of a
// shown model.
package kr.toxicity.model.api.bone;

import kr.toxicity.model.api.nms.ModelDisplay;

import lombok.Getter;

public class RenderedBone {
    /** Null for a bone that shows nothing itself. */
    @Getter
    private final ModelDisplay display;

    public RenderedBone(ModelDisplay display) {
        this.display = display;
    }
}
