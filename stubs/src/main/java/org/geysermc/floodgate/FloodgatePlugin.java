// Stand-in for the Floodgate plug-in: lets Bedrock players in; its API is FloodgateApi.
package org.geysermc.floodgate;

import org.bukkit.plugin.java.JavaPlugin;

public class FloodgatePlugin extends JavaPlugin {
}
