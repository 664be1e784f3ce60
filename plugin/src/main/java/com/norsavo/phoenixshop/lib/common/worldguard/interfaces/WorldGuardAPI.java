/*
 * A version-neutral contract for WorldGuard region lookups, location membership tests, build
 * permission and custom flag registration and evaluation. Call initialize before any other method.
 * The shown implementation stores the WorldGuard plugin there and needs it to wrap players.
 */
package com.norsavo.phoenixshop.lib.common.worldguard.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public interface WorldGuardAPI {
   void initialize(JavaPlugin plugin);

   boolean regionExists(World world, String regionId);

   List<String> getRegionIds(World world);

   List<String> getRegionIds();

   List<String> getRegionIds(Location location);

   boolean isInRegion(Location location, String regionId);

   boolean isInAnyRegion(Location location, Collection<String> regionIds);

   Optional<WGRegionBounds> getRegionBounds(World world, String regionId);

   boolean regionContains(World world, String regionId, int blockX, int blockY, int blockZ);

   boolean isClaimed(Location location);

   boolean canBuild(Player player, Location location);

   /**
    * Each register method returns true when the flag was added. It also returns true when a flag
    * of the same type already exists under that name.
    */
   boolean registerStateFlag(String flagName, boolean defaultValue);

   boolean registerStringFlag(String flagName, String defaultValue);

   boolean registerBooleanFlag(String flagName);

   boolean registerIntegerFlag(String flagName);

   boolean registerDoubleFlag(String flagName);

   boolean hasFlag(String flagName);

   boolean isStateFlag(String flagName);

   /**
    * Empty when the name is unknown or is not a state flag. Otherwise it holds the state test
    * result at the location.
    */
   Optional<Boolean> testFlag(Location location, Player player, String flagName);

   /**
    * Empty when the flag is unknown or when its evaluated value is null.
    */
   Optional<Object> queryFlag(Location location, Player player, String flagName);
}
