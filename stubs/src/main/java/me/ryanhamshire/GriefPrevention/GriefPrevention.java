// Stand-in for the GriefPrevention plug-in (me.ryanhamshire.GriefPrevention.GriefPrevention): its
// claims are the `areas` of its config.yml (stubs.plugins.Plots).
package me.ryanhamshire.GriefPrevention;

import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.Plots;

public class GriefPrevention extends JavaPlugin {
    public static GriefPrevention instance;
    public DataStore dataStore;

    @Override
    public void onEnable() {
        dataStore = new DataStore(Plots.read(this));
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }
}
