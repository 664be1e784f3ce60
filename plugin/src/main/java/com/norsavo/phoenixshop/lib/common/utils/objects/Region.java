/*
 * Describes a box of block coordinates in one world, stored as inclusive minimum and maximum
 * corners. Each set call requires whole-number coordinates, sorts every axis so minimum never
 * exceeds maximum, and marks the region normalized. The intersects checks call normalize first, so
 * corners filled without set are sorted and checked on first use. add, subtract and set change the
 * region in place.
 */
package com.norsavo.phoenixshop.lib.common.utils.objects;

import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.utility.BukkitUtil;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang.Validate;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

@NoArgsConstructor
public class Region implements Cloneable {

    @ConfigField
    @Getter
    @Setter
    private World world;

    @ConfigField(path = "minimum")
    @Getter
    private Vector minimumPosition;

    @ConfigField(path = "maximum")
    @Getter
    private Vector maximumPosition;

    @Getter
    private boolean normalized;

    public static Region from(@NonNull Block first, @NonNull Block second) {
        Validate.isTrue(first.getWorld().equals(second.getWorld()), "World for both blocks are not the same");
        // Block coordinates are ints, so the integer check in set always passes here.
        Vector minimum = new Vector(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        Vector maximum = new Vector(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
        return new Region(first.getWorld(), minimum, maximum);
    }

    public Region(World world, Vector first, Vector second) {
        set(first.toLocation(world), second.toLocation(world));
    }

    public Region(Location first, Location second) {
        set(first, second);
    }

    public void set(Location first, Location second) {
        // Locations in different worlds throw IllegalArgumentException before any field changes.
        Validate.isTrue(first.getWorld().equals(second.getWorld()), "First and Second location don't share the same world");
        this.world = first.getWorld();
        this.set(first.toVector(), second.toVector());
    }

    public void set(Vector first, Vector second) {
        // Corners (5, 70, -3) and (1, 64, 2) become minimum (1, 64, -3) and maximum (5, 70, 2); a
        // coordinate such as 1.5 throws IllegalArgumentException and keeps the old corners.
        if (!BukkitUtil.hasDecimal(first) && !BukkitUtil.hasDecimal(second)) {
            this.minimumPosition = new Vector(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
            this.maximumPosition = new Vector(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
            this.normalized = true;
        } else {
            throw new IllegalArgumentException("Both vectors must have integer values for X, Y, and Z.");
        }
    }

    public void normalize() {
        if(!this.normalized) {
            this.set(this.minimumPosition, this.maximumPosition);
        }
    }

    public boolean intersects(Location location) {
        // An unset corner or another world reports no intersection instead of failing.
        if(!location.getWorld().equals(this.world) || this.minimumPosition == null || this.maximumPosition == null) return false;
        this.normalize();
        // Positions are floored to block coordinates and both bounds are inclusive, so with
        // maximum x 2 a location at x 2.7 (block 2) is inside.
        int locX = location.getBlockX();
        int locY = location.getBlockY();
        int locZ = location.getBlockZ();
        return locX >= minimumPosition.getX() && locX <= maximumPosition.getX() &&
                locY >= minimumPosition.getY() && locY <= maximumPosition.getY() &&
                locZ >= minimumPosition.getZ() && locZ <= maximumPosition.getZ();
    }

    public boolean intersects(Block block) {
        if(!block.getWorld().equals(this.world) || this.minimumPosition == null || this.maximumPosition == null) return false;
        this.normalize();
        int locX = block.getX();
        int locY = block.getY();
        int locZ = block.getZ();
        return locX >= minimumPosition.getX() && locX <= maximumPosition.getX() &&
                locY >= minimumPosition.getY() && locY <= maximumPosition.getY() &&
                locZ >= minimumPosition.getZ() && locZ <= maximumPosition.getZ();
    }

    public boolean intersects(Player player) {
        // Tests the feet position and a point 1.79 blocks higher; the player counts as inside if
        // either is.
        return intersects(player.getLocation()) || intersects(player.getLocation().add(0, 1.79, 0));
    }

    public Location adjustToBoundary(Location location) {
        return this.adjustToBoundary(location, 0);
    }

    public Location adjustToBoundary(Location location, double inset) {
        // A location already inside is returned as the same object, not a copy.
        if (this.intersects(location)) return location;
        double x = location.getX(), y = location.getY(), z = location.getZ();
        // Each axis is clamped into [minimum + inset, maximum - inset]; with x bounds 0 and 10 and
        // inset 0.5, x 12 becomes 9.5 and x -3 becomes 0.5.
        x = Math.min(Math.max(x, minimumPosition.getX() + inset), maximumPosition.getX() - inset);
        y = Math.min(Math.max(y, minimumPosition.getY() + inset), maximumPosition.getY() - inset);
        z = Math.min(Math.max(z, minimumPosition.getZ() + inset), maximumPosition.getZ() - inset);
        // The result uses this region's world and keeps the input's yaw and pitch.
        return new Location(world, x, y, z, location.getYaw(), location.getPitch());
    }

    public Region subtract(Vector vec) {
        // Both corners shift by the same amount, so their order holds; the normalized flag is not
        // touched.
        minimumPosition.setX(minimumPosition.getX() - vec.getX());
        minimumPosition.setY(minimumPosition.getY() - vec.getY());
        minimumPosition.setZ(minimumPosition.getZ() - vec.getZ());
        maximumPosition.setX(maximumPosition.getX() - vec.getX());
        maximumPosition.setY(maximumPosition.getY() - vec.getY());
        maximumPosition.setZ(maximumPosition.getZ() - vec.getZ());
        return this;
    }

    public Region add(Vector vec) {
        minimumPosition.setX(minimumPosition.getX() + vec.getX());
        minimumPosition.setY(minimumPosition.getY() + vec.getY());
        minimumPosition.setZ(minimumPosition.getZ() + vec.getZ());
        maximumPosition.setX(maximumPosition.getX() + vec.getX());
        maximumPosition.setY(maximumPosition.getY() + vec.getY());
        maximumPosition.setZ(maximumPosition.getZ() + vec.getZ());
        return this;
    }

    public Vector getCenterPosition() {
        // Averages the corners per axis: minimum (0, 0, 0) and maximum (10, 4, 6) give (5, 2, 3).
        return minimumPosition.clone().add(maximumPosition).multiply(0.5);
    }

    @Override
    public Region clone() {
        // Going through the Location constructor gives the copy fresh corner vectors and repeats
        // the world and integer checks.
        return new Region(minimumPosition.toLocation(world), maximumPosition.toLocation(world));
    }
}
