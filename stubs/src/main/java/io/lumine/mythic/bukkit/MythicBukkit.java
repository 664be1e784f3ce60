// Stand-in for the MythicMobs plug-in: its items, read from items.yml in its data folder (item format
// of stubs.plugins.ItemCatalog), and the drop lines of its config.yml ("drops": a list) that other
// plug-ins supply, asked for through MythicDropLoadEvent once the server has started.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.api.MythicPlugin;
import io.lumine.mythic.api.MythicProvider;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.drops.IItemDrop;
import io.lumine.mythic.api.items.ItemManager;
import io.lumine.mythic.bukkit.events.MythicDropLoadEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.bukkit.plugin.java.JavaPlugin;

import stubs.plugins.ItemCatalog;
import stubs.plugins.StandIns;

public class MythicBukkit extends JavaPlugin implements MythicPlugin {
    @Getter
    private ItemManager itemManager;
    private final List<IItemDrop> drops = new ArrayList<>();

    @Override
    public void onEnable() {
        itemManager = new ItemManager(new ItemCatalog(this, "items.yml", "id"));
        MythicProvider.set(this);
        getServer().getScheduler().runTask(this, this::loadDrops);
    }

    @Override
    public void onDisable() {
        MythicProvider.set(null);
        drops.clear();
    }

    /** Lines no listener claims are dropped, as MythicMobs does with unknown drop types. */
    private void loadDrops() {
        for (String line : StandIns.config(this).getStringList("drops")) {
            MythicDropLoadEvent event = new MythicDropLoadEvent(line, new MythicLineConfig(line));
            getServer().getPluginManager().callEvent(event);
            if (event.getDrop() != null) drops.add(event.getDrop());
            else getLogger().warning("No drop type for line '" + line + "'");
        }
    }

    /** The drops the drop lines became. */
    public List<IItemDrop> getDrops() {
        return Collections.unmodifiableList(drops);
    }
}
