package com.norsavo.phoenixshop.lib.common.utils.utility;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * Utility class for rotating Vectors and Locations around the X, Y, and Z axes.
 */
public class RotationUtil {

    /**
     * Private constructor to prevent instantiation of the utility class.
     */
    private RotationUtil() {
        // Utility class, prevent instantiation
    }

    /**
     * Rotates a Vector around the Y axis (yaw rotation) by a specified angle.
     *
     * @param vec The Vector to rotate.
     * @param degreeAngle The angle in degrees to rotate the vector.
     * @return The rotated Vector.
     */
    public static Vector applyYawRot(Vector vec, double degreeAngle) {
        // The clone keeps the original coordinates, because vec is written in place and later
        // components need the old X.
        Vector v = vec.clone();
        double sin = MathUtil.sin(Math.toRadians(degreeAngle));
        double cos = MathUtil.cos(Math.toRadians(degreeAngle));
        // The input vector is mutated and returned, not a new one. For example, yawing (1,0,0) by
        // 90 degrees gives (0,0,-1).
        vec.setX(cos * v.getX() + v.getZ() * sin);
        vec.setY(v.getY());
        vec.setZ(- sin * v.getX() + v.getZ() * cos);
        return vec;
    }

    /**
     * Rotates a Vector around the X axis (pitch rotation) by a specified angle.
     *
     * @param vec The Vector to rotate.
     * @param degreeAngle The angle in degrees to rotate the vector.
     * @return The rotated Vector.
     */
    public static Vector applyPitchRot(Vector vec, double degreeAngle) {
        Vector v = vec.clone();
        double sin = MathUtil.sin(Math.toRadians(degreeAngle));
        double cos = MathUtil.cos(Math.toRadians(degreeAngle));
        vec.setX(v.getX());
        vec.setY(cos * v.getY() - v.getZ() * sin);
        vec.setZ(sin * v.getY() + v.getZ() * cos);
        return vec;
    }

    /**
     * Rotates a Vector around the Z axis (roll rotation) by a specified angle.
     *
     * @param vec The Vector to rotate.
     * @param degreeAngle The angle in degrees to rotate the vector.
     * @return The rotated Vector.
     */
    public static Vector applyRollRot(Vector vec, double degreeAngle) {
        Vector v = vec.clone();
        double sin = MathUtil.sin(Math.toRadians(degreeAngle));
        double cos = MathUtil.cos(Math.toRadians(degreeAngle));
        vec.setX(cos * v.getX() - v.getY() * sin);
        vec.setY(sin * v.getX() + v.getY() * cos);
        vec.setZ(v.getZ());
        return vec;
    }

    /**
     * Rotates a Location around the Y axis (yaw rotation) by a specified angle.
     *
     * @param loc The Location to rotate.
     * @param degreeAngle The angle in degrees to rotate the location.
     * @return The rotated Location.
     */
    public static Location applyYawRot(Location loc, double degreeAngle) {
        // The Location is modified in place. Only x, y and z are rotated; yaw and pitch are left
        // as they were.
        Location l = loc.clone();
        double sin = MathUtil.sin(Math.toRadians(degreeAngle));
        double cos = MathUtil.cos(Math.toRadians(degreeAngle));
        // This rotates around the world origin, not around the location's block or any chunk.
        loc.setX(cos * l.getX() + l.getZ() * sin);
        loc.setY(l.getY());
        loc.setZ(- sin * l.getX() + l.getZ() * cos);
        return loc;
    }

    /**
     * Rotates a Location around the X axis (pitch rotation) by a specified angle.
     *
     * @param loc The Location to rotate.
     * @param degreeAngle The angle in degrees to rotate the location.
     * @return The rotated Location.
     */
    public static Location applyPitchRot(Location loc, double degreeAngle) {
        Location l = loc.clone();
        double sin = MathUtil.sin(Math.toRadians(degreeAngle));
        double cos = MathUtil.cos(Math.toRadians(degreeAngle));
        loc.setX(l.getX());
        loc.setY(cos * l.getY() - l.getZ() * sin);
        loc.setZ(sin * l.getY() + l.getZ() * cos);
        return loc;
    }

    /**
     * Rotates a Location around the Z axis (roll rotation) by a specified angle.
     *
     * @param loc The Location to rotate.
     * @param degreeAngle The angle in degrees to rotate the location.
     * @return The rotated Location.
     */
    public static Location applyRollRot(Location loc, double degreeAngle) {
        Location l = loc.clone();
        double sin = MathUtil.sin(Math.toRadians(degreeAngle));
        double cos = MathUtil.cos(Math.toRadians(degreeAngle));
        loc.setX(cos * l.getX() - l.getY() * sin);
        loc.setY(sin * l.getX() + l.getY() * cos);
        loc.setZ(l.getZ());
        return loc;
    }
}
