package com.norsavo.phoenixshop.rules;

import com.norsavo.phoenixshop.lib.common.worldguard.interfaces.WorldGuardAPI;
import com.norsavo.phoenixshop.lib.common.worldguard.newest.WorldGuardAPIImpl;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lazily created access to the WorldGuard regions.
 */
public final class WorldGuardRegions {

  private WorldGuardRegions() {
  }

  private static volatile WorldGuardAPI api;

  /** Created and initialized once, on first use. */
  public static WorldGuardAPI api() {
    // Double-checked locking: the volatile field means other threads see only a fully initialized
    // instance.
    WorldGuardAPI current = api;
    if (current == null) {
      synchronized (WorldGuardRegions.class) {
        current = api;
        if (current == null) {
          current = new WorldGuardAPIImpl();
          // The instance is published only after initialize returns. If initialize throws, the
          // next call tries again.
          current.initialize(JavaPlugin.getProvidingPlugin(WorldGuardRegions.class));
          api = current;
        }
      }
    }
    return current;
  }

  /** Is the player in the region? An empty region id never matches. */
  public static boolean contains(Player player, String region) {
    // This checks null or empty before calling api(), so a blank region id never creates the API.
    return region != null && !region.isEmpty() && api().isInRegion(player.getLocation(), region);
  }

  /** All region ids. */
  public static List<String> ids() {
    return api().getRegionIds();
  }
}
