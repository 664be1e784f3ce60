// Stand-in for BetterModel's ModelScaler (kr.toxicity.model.api.tracker.ModelScaler).
package kr.toxicity.model.api.tracker;

/** The scale a model is shown at. */
public record ModelScaler(float scale) {
    public static ModelScaler value(float scale) {
        return new ModelScaler(scale);
    }
}
