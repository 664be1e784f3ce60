// Stand-in for BetterModel's BlueprintAnimation (kr.toxicity.model.api.data.blueprint.BlueprintAnimation).
package kr.toxicity.model.api.data.blueprint;

/** An animation of a model, {@code length} seconds long. */
public record BlueprintAnimation(String name, float length) {
}
