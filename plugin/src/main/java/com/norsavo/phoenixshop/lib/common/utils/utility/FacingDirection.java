/*
 * Lists horizontal facings, each wrapping a Bukkit BlockFace and a yaw in degrees derived from
 * that face's X and Z offsets. UNKNOWN covers the non-horizontal faces. fromBukkit maps a
 * BlockFace in; toBukkit maps back out, following rules set by the material.
 */
package com.norsavo.phoenixshop.lib.common.utils.utility;

import lombok.Getter;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public enum FacingDirection {

	NORTH(BlockFace.NORTH), EAST(BlockFace.EAST), SOUTH(BlockFace.SOUTH), WEST(BlockFace.WEST), NORTH_EAST(BlockFace.NORTH_EAST), NORTH_WEST(BlockFace.NORTH_WEST), SOUTH_EAST(BlockFace.SOUTH_EAST), SOUTH_WEST(BlockFace.SOUTH_WEST), WEST_NORTH_WEST(BlockFace.WEST_NORTH_WEST), NORTH_NORTH_WEST(BlockFace.NORTH_NORTH_WEST), NORTH_NORTH_EAST(BlockFace.NORTH_NORTH_EAST), EAST_NORTH_EAST(BlockFace.EAST_NORTH_EAST), EAST_SOUTH_EAST(BlockFace.EAST_SOUTH_EAST), SOUTH_SOUTH_EAST(BlockFace.SOUTH_SOUTH_EAST), SOUTH_SOUTH_WEST(BlockFace.SOUTH_SOUTH_WEST), WEST_SOUTH_WEST(BlockFace.WEST_SOUTH_WEST), UNKNOWN(BlockFace.SELF);

	@Getter
	private BlockFace rawBukkit;

	@Getter
	private double direction;

	FacingDirection(BlockFace rawBukkit) {
		this.rawBukkit = rawBukkit;
		// atan2(-modX, modZ) gives SOUTH 0, WEST 90, NORTH 180 and EAST -90; UNKNOWN, whose
		// offsets are both 0, also gets 0.
		direction = Math.toDegrees(Math.atan2(-rawBukkit.getModX(), rawBukkit.getModZ()));
	}

	/**
	 * The checks run in order. UNKNOWN returns SOUTH before any material test, and shulkers return
	 * UP. Skulls and heads keep even diagonal faces, while the other diagonals go through
	 * FaceUtil.yawToFace with the stored angle.
	 */
	public BlockFace toBukkit(Material material) {
		if (rawBukkit.equals(BlockFace.SELF))
			return BlockFace.SOUTH;
		if (material.name().contains("SHULKER"))
			return BlockFace.UP;
		if (material.name().contains("SKULL") || material.name().contains("HEAD"))
			return rawBukkit;
		return switch (this) {
		case NORTH, EAST, SOUTH, WEST -> rawBukkit;
		default -> FaceUtil.yawToFace((float) direction, false);
		};
	}

	public static FacingDirection fromBukkit(BlockFace bukkit) {
		return switch (bukkit) {
		case UP, DOWN, SELF -> UNKNOWN;
		// valueOf throws IllegalArgumentException for a face that has no constant of the same
		// name.
		default -> FacingDirection.valueOf(bukkit.name());
		};
	}

}
