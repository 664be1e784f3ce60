// Stand-in for BetterModel's ModelDisplay (kr.toxicity.model.api.nms.ModelDisplay): the display
// entity that shows a bone.
package kr.toxicity.model.api.nms;

import lombok.Getter;

@Getter
public class ModelDisplay {
    private boolean glowing;
    private int glowColor;
    private float viewRange = 1;

    public void glow(boolean glowing) {
        this.glowing = glowing;
    }

    public void glowColor(int rgb) {
        glowColor = rgb;
    }

    public void viewRange(float range) {
        viewRange = range;
    }
}
