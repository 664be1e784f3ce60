// Stand-in for the Towny plug-in (com.palmergames.bukkit.towny.Towny): its town plots are the
// `areas` of its config.yml (stubs.plugins.Plots); everything else is wilderness.
package com.palmergames.bukkit.towny;

import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.Plots;

public class Towny extends JavaPlugin {
    @Override
    public void onEnable() {
        TownyAPI.instance = new TownyAPI(Plots.read(this));
    }

    @Override
    public void onDisable() {
        TownyAPI.instance = null;
    }
}
