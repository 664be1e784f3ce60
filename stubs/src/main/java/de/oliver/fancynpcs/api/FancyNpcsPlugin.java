// Stand-in for the FancyNpcs plug-in and its entry point (de.oliver.fancynpcs.api.FancyNpcsPlugin).
package de.oliver.fancynpcs.api;

import java.util.function.Function;

import lombok.Getter;

import org.bukkit.plugin.java.JavaPlugin;

public class FancyNpcsPlugin extends JavaPlugin {
    private static FancyNpcsPlugin instance;
    @Getter
    private final NpcManager npcManager = new NpcManager();

    /** The enabled plug-in, or null. */
    public static FancyNpcsPlugin get() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        npcManager.setLoaded(true);
    }

    @Override
    public void onDisable() {
        npcManager.setLoaded(false);
        instance = null;
    }

    /** Makes the NPC for its data. */
    public Function<NpcData, Npc> getNpcAdapter() {
        return Npc::new;
    }
}
