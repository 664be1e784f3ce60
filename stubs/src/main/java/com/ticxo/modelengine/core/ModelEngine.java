// Stand-in for the ModelEngine plug-in: its models, read from models.yml in its data folder
// ({@code <model>: {eye-height: 1.6, animations: {<name>: <length in ticks>}}}), and the ticking of
// their animations.
package com.ticxo.modelengine.core;

import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.animation.BlueprintAnimation;
import com.ticxo.modelengine.api.events.ModelRegistrationEvent;
import com.ticxo.modelengine.api.generator.ModelGenerator;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;
import com.ticxo.modelengine.api.model.ModelRegistry;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ModelEngine extends JavaPlugin {
    @Override
    public void onEnable() {
        ModelRegistry registry = new ModelRegistry();
        ModelGenerator generator = new ModelGenerator();
        ModelEngineAPI.start(this, registry, generator);
        YamlConfiguration models = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "models.yml"));
        for (String id : models.getKeys(false)) {
            ConfigurationSection model = models.getConfigurationSection(id);
            if (model == null) continue;
            Map<String, BlueprintAnimation> animations = new LinkedHashMap<>();
            ConfigurationSection lengths = model.getConfigurationSection("animations");
            if (lengths != null)
                for (String name : lengths.getKeys(false)) animations.put(name, new BlueprintAnimation(name, lengths.getInt(name)));
            registry.register(id, new ModelBlueprint(id, model.getDouble("eye-height", 0), animations));
        }
        getServer().getScheduler().runTaskTimer(this, ModelEngineAPI::tick, 1, 1);
        // Models are generated once the server has started, then announced.
        getServer().getScheduler().runTask(this, () -> {
            generator.setInitialized(true);
            getServer().getPluginManager().callEvent(new ModelRegistrationEvent(ModelGenerator.Phase.FINISHED));
        });
    }

    @Override
    public void onDisable() {
        ModelEngineAPI.start(null, null, null);
    }
}
