// Stand-in for the Lands plug-in: its land areas are the `areas` of its config.yml
// (stubs.plugins.Plots).
package me.angeschossen.lands;

import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.Plots;

public class Lands extends JavaPlugin {
    private Plots areas;

    @Override
    public void onEnable() {
        areas = Plots.read(this);
    }

    public Plots getAreas() {
        return areas;
    }
}
