// Stand-in for BetterModel's entry point (kr.toxicity.model.api.BetterModel): its models and events.
package kr.toxicity.model.api;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.event.ModelEventBus;

import org.bukkit.plugin.Plugin;

public final class BetterModel {
    private static Plugin plugin;
    private static Map<String, ModelRenderer> models = Map.of();
    private static final ModelEventBus EVENT_BUS = new ModelEventBus();

    private BetterModel() {
    }

    /** Set by the plug-in when it is enabled, cleared (null, no models) when it is disabled. */
    public static void start(Plugin current, Map<String, ModelRenderer> loaded) {
        plugin = current;
        models = loaded;
    }

    public static Plugin plugin() {
        if (plugin == null) throw new IllegalStateException("BetterModel is not enabled");
        return plugin;
    }

    public static Set<String> modelKeys() {
        return models.keySet();
    }

    public static Optional<ModelRenderer> model(String name) {
        return Optional.ofNullable(modelOrNull(name));
    }

    public static ModelRenderer modelOrNull(String name) {
        return name == null ? null : models.get(name);
    }

    public static ModelEventBus eventBus() {
        return EVENT_BUS;
    }
}
