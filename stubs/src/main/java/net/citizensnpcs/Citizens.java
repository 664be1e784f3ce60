// Stand-in for the Citizens plug-in: NPCs are made through CitizensAPI.
package net.citizensnpcs;

import org.bukkit.plugin.java.JavaPlugin;

public class Citizens extends JavaPlugin {
}
