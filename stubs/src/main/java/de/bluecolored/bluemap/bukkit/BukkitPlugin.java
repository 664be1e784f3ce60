// Stand-in for the BlueMap plug-in (de.bluecolored.bluemap.bukkit.BukkitPlugin): renders one map of
// each world loaded when it enables and keeps their markers in memory.
package de.bluecolored.bluemap.bukkit;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        Map<String, BlueMapWorld> worlds = new HashMap<>();
        for (World world : getServer().getWorlds()) worlds.put(world.getName(), new BlueMapWorld(List.of(new BlueMapMap())));
        BlueMapAPI.register(new BlueMapAPI(worlds));
    }

    @Override
    public void onDisable() {
        BlueMapAPI.unregister();
    }
}
