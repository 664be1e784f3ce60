// Stand-in for ModelEngine's ModelGenerator (com.ticxo.modelengine.api.generator.ModelGenerator).
package com.ticxo.modelengine.api.generator;

import lombok.Getter;
import lombok.Setter;

/** Turns the model files into blueprints; initialized once it has. */
public class ModelGenerator {
    public enum Phase {
        PRE_IMPORT, IMPORT, POST_IMPORT, FINISHED
    }

    @Getter
    @Setter
    private boolean initialized;
}
