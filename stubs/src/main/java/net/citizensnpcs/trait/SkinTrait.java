// Stand-in for Citizens' SkinTrait (net.citizensnpcs.trait.SkinTrait): the skin an NPC wears.
package net.citizensnpcs.trait;

import lombok.Getter;

import net.citizensnpcs.api.trait.Trait;

@Getter
public class SkinTrait extends Trait {
    private String skinName;
    private String signature;
    private String texture;

    /** Sets a skin from its signed texture, kept across restarts. */
    public void setSkinPersistent(String skinName, String signature, String texture) {
        this.skinName = skinName;
        this.signature = signature;
        this.texture = texture;
    }
}
