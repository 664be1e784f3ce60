/*
 * Implements the region contract on WorldGuard 7's platform region container. Named-region methods
 * resolve a per-world RegionManager through getRegionManager. Location methods go through
 * getRegionsAt, which yields the regions applicable at that block, or nothing. Flag methods look
 * names up in WorldGuard's global flag registry and evaluate them with a fresh RegionQuery.
 * initialize must run first, because wrap uses the WorldGuardPlugin it stores.
 */
package com.norsavo.phoenixshop.lib.common.worldguard.newest;

import com.norsavo.phoenixshop.lib.common.worldguard.interfaces.WGRegionBounds;
import com.norsavo.phoenixshop.lib.common.worldguard.interfaces.WorldGuardAPI;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.BooleanFlag;
import com.sk89q.worldguard.protection.flags.DoubleFlag;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.IntegerFlag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.StringFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardAPIImpl implements WorldGuardAPI {
   /**
    * The id of WorldGuard's per-world global region, which isClaimed ignores.
    */
   private static final String GLOBAL_REGION = "__global__";
   private WorldGuardPlugin worldGuardPlugin;

   @Override
   public void initialize(JavaPlugin plugin) {
      try {
         // Probing these classes turns a missing WorldGuard 7 API into one descriptive
         // IllegalStateException during initialization.
         Class.forName("com.sk89q.worldguard.WorldGuard");
         Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
      } catch (ClassNotFoundException ex) {
         throw new IllegalStateException("WorldGuard 7 or newer is required", ex);
      }

      this.worldGuardPlugin = JavaPlugin.getPlugin(WorldGuardPlugin.class);
      if (this.worldGuardPlugin == null) {
         throw new IllegalStateException("Can't find WorldGuard plugin instance");
      }
   }

   public RegionManager getRegionManager(World world) {
      if (world == null) {
         return null;
      }

      // May return null for a world without a loaded region manager. Every caller here treats null
      // as having no regions.
      return WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
   }

   public Optional<ProtectedRegion> getRegion(World world, String regionId) {
      RegionManager regionManager = getRegionManager(world);
      // Null or blank ids give empty, and the id is trimmed, so " spawn " looks up "spawn".
      if (regionManager == null || regionId == null || regionId.trim().isEmpty()) {
         return Optional.empty();
      }

      return Optional.ofNullable(regionManager.getRegion(regionId.trim()));
   }

   @Override
   public boolean regionExists(World world, String regionId) {
      return getRegion(world, regionId).isPresent();
   }

   @Override
   public List<String> getRegionIds(World world) {
      RegionManager regionManager = getRegionManager(world);
      if (regionManager == null) {
         return Collections.emptyList();
      }

      // Copies the key set so that sorting never touches the manager's own map.
      List<String> ids = new ArrayList<>(regionManager.getRegions().keySet());
      Collections.sort(ids);
      return ids;
   }

   @Override
   public List<String> getRegionIds() {
      // The set merges ids that appear in several worlds, so "spawn" in two worlds is listed once.
      // The result is then sorted alphabetically.
      Set<String> ids = new LinkedHashSet<>();
      for (World world : Bukkit.getWorlds()) {
         ids.addAll(getRegionIds(world));
      }

      List<String> result = new ArrayList<>(ids);
      Collections.sort(result);
      return result;
   }

   @Override
   public List<String> getRegionIds(Location location) {
      List<String> ids = new ArrayList<>();
      // The order follows WorldGuard's applicable-region set, not alphabetical order.
      for (ProtectedRegion region : getRegionsAt(location)) {
         ids.add(region.getId());
      }
      return ids;
   }

   @Override
   public boolean isInRegion(Location location, String regionId) {
      return regionId != null && isInAnyRegion(location, Collections.singleton(regionId));
   }

   @Override
   public boolean isInAnyRegion(Location location, Collection<String> regionIds) {
      if (regionIds == null || regionIds.isEmpty()) {
         return false;
      }

      for (ProtectedRegion region : getRegionsAt(location)) {
         for (String regionId : regionIds) {
            // Matching ignores case and trims the requested id, so " Spawn" matches region
            // "spawn". Null entries in the collection are skipped.
            if (regionId != null && region.getId().equalsIgnoreCase(regionId.trim())) {
               return true;
            }
         }
      }

      return false;
   }

   @Override
   public Optional<WGRegionBounds> getRegionBounds(World world, String regionId) {
      return getRegion(world, regionId).map(region -> {
         // These are the corners of the region's bounding box, which for a non-cuboid region is
         // larger than its actual shape.
         BlockVector3 min = region.getMinimumPoint();
         BlockVector3 max = region.getMaximumPoint();
         return new WGRegionBounds(min.getBlockX(), min.getBlockY(), min.getBlockZ(),
                 max.getBlockX(), max.getBlockY(), max.getBlockZ());
      });
   }

   @Override
   public boolean regionContains(World world, String regionId, int blockX, int blockY, int blockZ) {
      Optional<ProtectedRegion> region = getRegion(world, regionId);
      // Unlike the bounds above, contains tests the region's own shape.
      return region.isPresent() && region.get().contains(blockX, blockY, blockZ);
   }

   @Override
   public boolean isClaimed(Location location) {
      for (ProtectedRegion region : getRegionsAt(location)) {
         // Any applicable region other than the global one counts as a claim.
         if (!GLOBAL_REGION.equalsIgnoreCase(region.getId())) {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean canBuild(Player player, Location location) {
      LocalPlayer localPlayer = wrap(player);
      // A bypassing player may always build. The location's world is adapted without a null check,
      // so it must be set.
      if (WorldGuard.getInstance().getPlatform().getSessionManager()
              .hasBypass(localPlayer, BukkitAdapter.adapt(location.getWorld()))) {
         return true;
      }

      return createQuery().testBuild(BukkitAdapter.adapt(location), localPlayer);
   }

   @Override
   public boolean registerStateFlag(String flagName, boolean defaultValue) {
      return registerFlag(new StateFlag(flagName, defaultValue), StateFlag.class);
   }

   @Override
   public boolean registerStringFlag(String flagName, String defaultValue) {
      return registerFlag(new StringFlag(flagName, defaultValue), StringFlag.class);
   }

   @Override
   public boolean registerBooleanFlag(String flagName) {
      return registerFlag(new BooleanFlag(flagName), BooleanFlag.class);
   }

   @Override
   public boolean registerIntegerFlag(String flagName) {
      return registerFlag(new IntegerFlag(flagName), IntegerFlag.class);
   }

   @Override
   public boolean registerDoubleFlag(String flagName) {
      return registerFlag(new DoubleFlag(flagName), DoubleFlag.class);
   }

   private boolean registerFlag(Flag<?> flag, Class<?> expectedType) {
      FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
      try {
         // The registry throws FlagConflictException when the name is taken and
         // IllegalStateException once it is locked, which happens after WorldGuard has enabled.
         registry.register(flag);
         return true;
      } catch (FlagConflictException | IllegalStateException ex) {
         // Re-registration counts as success only when the existing flag has the expected class.
         // For example, registering a StateFlag named "shop-open" twice returns true, but if a
         // StringFlag already holds that name it returns false.
         return expectedType.isInstance(registry.get(flag.getName()));
      }
   }

   @Override
   public boolean hasFlag(String flagName) {
      return getFlag(flagName).isPresent();
   }

   @Override
   public boolean isStateFlag(String flagName) {
      return getStateFlag(flagName).isPresent();
   }

   @Override
   public Optional<Boolean> testFlag(Location location, Player player, String flagName) {
      return getStateFlag(flagName).map(flag -> testFlag(location, player, flag));
   }

   @Override
   public Optional<Object> queryFlag(Location location, Player player, String flagName) {
      // The cast fits the generic value into Optional<Object>. A null query result makes map yield
      // empty.
      return getFlag(flagName).map(flag -> (Object) queryFlag(location, player, flag));
   }

   public Optional<Flag<?>> getFlag(String flagName) {
      if (flagName == null || flagName.trim().isEmpty()) {
         return Optional.empty();
      }

      // The name is trimmed before lookup, and null or blank names give empty without touching the
      // registry.
      return Optional.ofNullable(WorldGuard.getInstance().getFlagRegistry().get(flagName.trim()));
   }

   public Optional<StateFlag> getStateFlag(String flagName) {
      return getFlag(flagName)
              .filter(StateFlag.class::isInstance)
              .map(StateFlag.class::cast);
   }

   public boolean testFlag(Location location, Player player, StateFlag flag) {
      // A null player is passed through as null, so the query is evaluated without a subject. The
      // same applies to queryFlag below.
      return createQuery().testState(BukkitAdapter.adapt(location), player == null ? null : wrap(player), flag);
   }

   public <T> T queryFlag(Location location, Player player, Flag<T> flag) {
      return createQuery().queryValue(BukkitAdapter.adapt(location), player == null ? null : wrap(player), flag);
   }

   public LocalPlayer wrap(Player player) {
      // worldGuardPlugin is set only by initialize, so calling this earlier throws
      // NullPointerException.
      return worldGuardPlugin.wrapPlayer(player);
    }

   private RegionQuery createQuery() {
      return WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery();
   }

   private Iterable<ProtectedRegion> getRegionsAt(Location location) {
      if (location == null || location.getWorld() == null) {
         return Collections.emptyList();
      }

      RegionManager regionManager = getRegionManager(location.getWorld());
      if (regionManager == null) {
         return Collections.emptyList();
      }

      // asBlockVector floors the location to its block, so every point inside one block yields the
      // same regions.
      return regionManager.getApplicableRegions(BukkitAdapter.asBlockVector(location));
   }
}
