// Stand-in for the PhoenixCrates plug-in: its keys (keys.yml) and crates (crates.yml), read from its
// data folder in the item format of stubs.plugins.ItemCatalog.
package com.norsavo.phoenixcrates;

import com.norsavo.phoenixcrates.api.PhoenixCratesAPI;
import com.norsavo.phoenixcrates.api.crate.CratesManager;
import com.norsavo.phoenixcrates.api.key.KeysManager;

import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.ItemCatalog;

/** Key items carry the tag phoenixcrates:key, crate items phoenixcrates:crate, valued with their id. */
public class PhoenixCrates extends JavaPlugin {
    @Override
    public void onEnable() {
        PhoenixCratesAPI.set(new KeysManager(new ItemCatalog(this, "keys.yml", "key")),
                new CratesManager(new ItemCatalog(this, "crates.yml", "crate")));
    }

    @Override
    public void onDisable() {
        PhoenixCratesAPI.set(null, null);
    }
}
