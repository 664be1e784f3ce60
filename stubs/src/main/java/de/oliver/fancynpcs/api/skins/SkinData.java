// Stand-in for FancyNpcs' SkinData (de.oliver.fancynpcs.api.skins.SkinData): a signed skin texture.
package de.oliver.fancynpcs.api.skins;

public record SkinData(String identifier, SkinVariant variant, String textureValue, String textureSignature) {
    public enum SkinVariant {
        AUTO, DEFAULT, SLIM
    }
}
