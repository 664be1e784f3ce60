package com.norsavo.phoenixshop.lib.common.utils.utility;

import org.bukkit.block.BlockFace;

public class FaceUtil {
    /**
     * Faces in the order of growing yaw: yaw 0 looks south, 90 west, 180 north and 270 east.
     */
    private static final BlockFace[] AXIS = {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST};
    private static final BlockFace[] RADIAL = {BlockFace.SOUTH, BlockFace.SOUTH_WEST, BlockFace.WEST, BlockFace.NORTH_WEST,
            BlockFace.NORTH, BlockFace.NORTH_EAST, BlockFace.EAST, BlockFace.SOUTH_EAST};

    /**
     * The face a yaw looks at, snapped to the four directions or, with sub-cardinal directions,
     * to eight; negative yaws and yaws past a full turn wrap around.
     */
    public static BlockFace yawToFace(float yaw, boolean useSubCardinalDirections) {
        if (useSubCardinalDirections) {
            return RADIAL[Math.round(yaw / 45f) & 0x7];
        }
        return AXIS[Math.round(yaw / 90f) & 0x3];
    }
}
