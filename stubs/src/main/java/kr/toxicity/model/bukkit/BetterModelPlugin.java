// Stand-in for the BetterModel plug-in: its models, read from models.yml in its data folder
// ({@code <model>: {height: 1.8, bones: 3, animations: {<name>: <length in seconds>}}}), and clicks on
// entities that carry a model (main hand, right click), passed on as HitBoxInteractAtEvent.
package kr.toxicity.model.bukkit;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.toxicity.model.api.BetterModel;
import kr.toxicity.model.api.bukkit.platform.BukkitAdapter;
import kr.toxicity.model.api.data.blueprint.BlueprintAnimation;
import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.event.hitbox.HitBoxInteractAtEvent;
import kr.toxicity.model.api.nms.ModelInteractionHand;
import kr.toxicity.model.api.tracker.EntityTrackerRegistry;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

public class BetterModelPlugin extends JavaPlugin implements Listener {
    @Override
    public void onEnable() {
        Map<String, ModelRenderer> models = new LinkedHashMap<>();
        YamlConfiguration file = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "models.yml"));
        for (String name : file.getKeys(false)) {
            ConfigurationSection model = file.getConfigurationSection(name);
            if (model == null) continue;
            Map<String, BlueprintAnimation> animations = new LinkedHashMap<>();
            ConfigurationSection lengths = model.getConfigurationSection("animations");
            if (lengths != null)
                for (String animation : lengths.getKeys(false))
                    animations.put(animation, new BlueprintAnimation(animation, (float) lengths.getDouble(animation)));
            models.put(name, new ModelRenderer(name, model.getDouble("height", 1), model.getInt("bones", 1), animations));
        }
        BetterModel.start(this, models);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        BetterModel.start(null, Map.of());
    }

    @EventHandler
    public void onInteractAt(PlayerInteractAtEntityEvent event) {
        EntityTrackerRegistry registry = EntityTrackerRegistry.registry(event.getRightClicked().getUniqueId());
        if (registry.first() == null || event.getHand() != EquipmentSlot.HAND) return;
        BetterModel.eventBus().call(new HitBoxInteractAtEvent(BukkitAdapter.adapt(event.getPlayer()),
                new HitBoxInteractAtEvent.HitBox(registry), ModelInteractionHand.RIGHT));
    }
}
