// Stand-in for the Geyser-Spigot plug-in: lets Bedrock clients connect; its API is GeyserApi.
package org.geysermc.geyser.platform.spigot;

import org.bukkit.plugin.java.JavaPlugin;

public class GeyserSpigotPlugin extends JavaPlugin {
}
