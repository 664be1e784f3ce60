/*
 * Static Bukkit helpers: running work on the right server thread, teleporting with passengers
 * dismounted, converting between yaw and horizontal block faces, translating '&' color codes,
 * naming items, finding nearby players and testing coordinates for fractional parts.
 */
package com.norsavo.phoenixshop.lib.common.utils.utility;

import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemBuilder;
import com.norsavo.phoenixshop.lib.common.utils.version.VersionUtils;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class BukkitUtil {
    public static void runSync(ServerPlugin plugin, Runnable runnable) {
        // Work runs inline only off Folia and on the primary thread; otherwise it goes through the
        // plugin scheduler, and once the plugin is disabled it is dropped with an info log
        // instead.
        if (VersionUtils.isFoliaServer() || !Bukkit.isPrimaryThread()) {
            if (plugin.isEnabled()) {
                plugin.getScheduler().runSync(runnable);
            } else {
                plugin.getLogger().info("BukkitUtil#runSync runnable ignored when disabling.");
            }
        } else {
            runnable.run();
        }
    }

    public static void runSync(ServerPlugin plugin, Location location, Runnable runnable) {
        // On Folia the task is scheduled for the location without the enabled check; elsewhere the
        // rules match the overload above.
        if (VersionUtils.isFoliaServer()) {
            plugin.getScheduler().runSync(location, runnable);
        } else {
            if (Bukkit.isPrimaryThread()) {
                runnable.run();
            } else if (plugin.isEnabled()) {
                plugin.getScheduler().runSync(runnable);
            } else {
                plugin.getLogger().info("BukkitUtil#runSync runnable ignored when disabling.");
            }
        }
    }

    public static boolean teleportPlayer(Player player, Location location) {
        try {
            // Passengers are dismounted first; if the server API lacks getPassengers, the
            // NoSuchMethodError is swallowed and the teleport still runs.
            List<Entity> passengers = player.getPassengers();

            if (!passengers.isEmpty()) {
                for (Entity passenger : passengers) {
                    passenger.leaveVehicle();
                }
            }
        } catch (NoSuchMethodError ignored) { }

        return player.teleport(location);
    }

    public static EulerAngle createEulerAngleFromRad(float xRad, float yRad, float zRad) {
        return new EulerAngle(xRad, yRad, zRad);
    }

    public static EulerAngle createEulerAngleFromRad(double xRad, double yRad, double zRad) {
        return new EulerAngle(xRad, yRad, zRad);
    }

    public static BlockFace calculateBlockFace(float yaw) {
        BlockFace[] axis = new BlockFace[] { BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST };
        // Rounds yaw to a quarter turn and masks with 3 so any value, negative included, lands in
        // 0..3: 100 gives 1, EAST; -90 gives -1 & 3 = 3, WEST; 350 gives 4 & 3 = 0, NORTH.
        return axis[(Math.round(yaw / 90.0F) & 0x3)];
    }

    public static String translateColorCodes(String rawMessage) {
        // Null becomes empty; otherwise '&' codes become section-sign codes, so "&aHi" becomes
        // "§aHi".
        if (rawMessage == null) {
            return "";
        }

        return ChatColor.translateAlternateColorCodes('&', rawMessage);
    }

    @Deprecated
    public static String extractName(ItemStack itemStack) {
        if (itemStack == null) {
            return "§7Empty";
        }

        // Air or an item without meta yields the humanized material name with no gray prefix;
        // other items get their display name after §7.
        if (itemStack.getType() == Material.AIR || itemStack.getItemMeta() == null) {
            return StringUtil.humanize(itemStack.getType());
        }

        return "§7" + ItemBuilder.of(itemStack).getDisplayName();
    }

    public static double calculateYaw(BlockFace blockFace) {
        // WEST maps to -90, which calculateBlockFace turns back into WEST; faces other than the
        // four give 0.
        switch (blockFace) {
            case NORTH: return 0;
            case EAST: return 90;
            case SOUTH: return 180;
            case WEST: return -90;
            default: return 0;
        }
    }

    public static List<Player> getNearbyPlayers(Location location, double radius) {
        org.apache.commons.lang.Validate.isTrue(radius > 0, "Radius need to be higher than 0");

        // Squared distances avoid a square root, e.g. radius 3 compares against 9; the world check
        // comes first because Bukkit's distanceSquared rejects locations in different worlds.
        double squareRadius = radius * radius;
        List<Player> players = new ArrayList<>();
        World world = location.getWorld();

        for (Player player : Bukkit.getOnlinePlayers()) {
            Location playerLocation = player.getLocation();

            if (world.equals(playerLocation.getWorld()) && playerLocation.distanceSquared(location) <= squareRadius) {
                players.add(player);
            }
        }

        return players;
    }

    public static boolean hasDecimal(Vector location) {
        // x % 1 keeps the fractional part with its sign, so 2.0 gives 0 while -1.5 gives -0.5 and
        // counts as decimal.
        return location.getX() % 1 != 0 || location.getY() % 1 != 0 || location.getZ() % 1 != 0;
    }

    public static boolean hasDecimal(Location location) {
        return location.getX() % 1 != 0 || location.getY() % 1 != 0 || location.getZ() % 1 != 0;
    }
}
