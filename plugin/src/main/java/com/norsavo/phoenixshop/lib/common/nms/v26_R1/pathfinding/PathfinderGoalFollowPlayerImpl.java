/*
 * Makes a mob follow its owner player as an AI goal. The goal becomes usable once the mob is at
 * least startDistance away, and it keeps running while the mob stays beyond stopDistance and its
 * path is unfinished. On each tick the mob either looks at the owner and periodically re-paths
 * toward it, or, at 12 blocks or more, tries to teleport to a random walkable spot near the owner
 * through the Bukkit teleport event. start saves the mob's water pathfinding malus and stop
 * restores it.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.pathfinding;

import java.util.EnumSet;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

@Getter
public class PathfinderGoalFollowPlayerImpl extends Goal {
	
	/**
	 * Distance to the owner at which the NPC teleports instead of walking.
	 */
	
	public static final int TELEPORT_WHEN_DISTANCE_IS = 12;

	/**
	 * Minimum horizontal offset from the owner when teleporting.
	 */
	
	private static final int MIN_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING = 2;

	/**
	 * Maximum horizontal offset from the owner when teleporting.
	 */
	
	private static final int MAX_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING = 3;

	/**
	 * Maximum vertical offset from the owner when teleporting.
	 */
	
	private static final int MAX_VERTICAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING = 1;

	/**
	 * NPC entity to implement PF custom goal.
	 */
	
    private final Mob tamable;

	/**
	 * Owner of the NPC.
	 */
	
	private LivingEntity owner;
	/**
	 * Level of the NPC.
	 */
    private final LevelReader level;
    /**
     * Speed of the NPC.
     */
    private final double speedModifier;
	/**
	 * Navigation of the NPC.
	 */
    private final PathNavigation navigation;
	/**
	 * Ticks until the path to the owner is recalculated.
	 */
    private int timeToRecalcPath;
	/**
	 * Stop distance of this Pathfinder on Goal Set.
	 */
    private final float stopDistance;
	/**
	 * Start distance of this Pathfinder on Goal Set.
	 */
    private final float startDistance;
	/**
	 * Water pathfinding malus before this goal started.
	 */
    private float oldWaterCost;
	/**
	 * Whether the NPC can fly.
	 */
    private final boolean canFly;

    public PathfinderGoalFollowPlayerImpl(Mob mob, Player owner, double speed, float minDistance, float maxDistance, boolean canFly) {
        this.tamable = mob;
        this.owner = owner;
        this.level = mob.level();
        this.speedModifier = speed;
        this.navigation = mob.getNavigation();
        this.startDistance = minDistance;
        this.stopDistance = maxDistance;
        this.canFly = canFly;
        // The MOVE and LOOK flags stop the goal selector from running this goal alongside other
        // goals that claim movement or head control.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        // Throws for any mob whose navigation is neither ground nor flying, even though the fields
        // are already assigned.
        if (!(mob.getNavigation() instanceof GroundPathNavigation) && !(mob.getNavigation() instanceof FlyingPathNavigation)) {
            throw new IllegalArgumentException("Unsupported mob type for FollowOwnerGoal");
        }
    }

    @Override
    public boolean canUse() {

        if (this.owner == null) {
            return false;
        }

        if (this.owner.isSpectator()) {
            return false;
        }

        if (this.unableToMove()) {
            return false;
        }

        // Compares squared distances, so with startDistance 5 the goal stays idle until the mob is
        // 5 blocks (25 squared) away.
        if (this.tamable.distanceToSqr(this.owner) < (this.startDistance * this.startDistance)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Ends once navigation finishes, the mob is mounted or leashed, or it comes within
        // stopDistance of the owner.
        return !this.navigation.isDone()
                && !this.unableToMove()
                && this.tamable.distanceToSqr(this.owner) > (this.stopDistance * this.stopDistance);
    }

    private boolean unableToMove() {
        return this.tamable.isPassenger() || this.tamable.isLeashed();
    }

    @Override
    public void start() {
        // Starting at zero makes the first tick's pre-decrement reach -1, so a path or teleport is
        // attempted at once.
        this.timeToRecalcPath = 0;
        this.oldWaterCost = this.tamable.getPathfindingMalus(PathType.WATER);
        // A zero water malus lets paths cross water while following, and the previous value is
        // saved first so stop can restore it.
        this.tamable.setPathfindingMalus(PathType.WATER, 0.0F);
    }

    @Override
    public void stop() {
        this.navigation.stop();
        // Restores the value saved by start; if start never ran, this writes the field's default
        // of 0.
        this.tamable.setPathfindingMalus(PathType.WATER, this.oldWaterCost);
    }

    @Override
    public void tick() {
        boolean shouldTeleport = shouldTryTeleportToOwner();

        // The mob faces the owner only while walking toward it, not when it is about to teleport.
        if (!shouldTeleport) {
            this.tamable.getLookControl().setLookAt(this.owner, 10.0F, (float) this.tamable.getMaxHeadXRot());
        }
        
        if (--this.timeToRecalcPath <= 0) {
            // Resets the countdown from adjustedTickDelay(10), so re-pathing or teleport attempts
            // happen at that interval instead of on every tick.
            this.timeToRecalcPath = adjustedTickDelay(10);

            if (shouldTeleport) {
                tryToTeleportToOwner();
            } else {
                this.navigation.moveTo(this.owner, this.speedModifier);
            }
        }
    }

    public boolean shouldTryTeleportToOwner() {
        LivingEntity ownerEntity = getOwner();
        // Compares against 144, the square of 12, so teleporting is chosen at 12 blocks or more.
        return ownerEntity != null && this.tamable.distanceToSqr(getOwner()) >= TELEPORT_WHEN_DISTANCE_IS * TELEPORT_WHEN_DISTANCE_IS;
    }

    public void tryToTeleportToOwner() {
        LivingEntity ownerEntity = getOwner();
        if (ownerEntity != null) {
            teleportToAroundBlockPos(ownerEntity.blockPosition());
        }
    }

    private void teleportToAroundBlockPos(BlockPos pos) {
        // Makes at most ten random attempts; if all of them fail, the mob stays put until the next
        // recalculation tries again.
        for (int i = 0; i < 10; i++) {
            int j = this.tamable.getRandom().nextIntBetweenInclusive(-MAX_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING, MAX_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING);
            int k = this.tamable.getRandom().nextIntBetweenInclusive(-MAX_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING, MAX_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING);

            // At least one horizontal offset must be 2 or 3 blocks. Offsets (1, -1) are rejected
            // and use up an attempt, while (2, 0) with vertical -1 targets the owner's block plus
            // (2, -1, 0).
            if (Math.abs(j) >= MIN_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING ||
                Math.abs(k) >= MIN_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING) {

                int l = this.tamable.getRandom().nextIntBetweenInclusive(-MAX_VERTICAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING, MAX_VERTICAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING);

                if (maybeTeleportTo(pos.getX() + j, pos.getY() + l, pos.getZ() + k)) {
                    return;
                }
            }
        }
    }

    private boolean maybeTeleportTo(int x, int y, int z) {
        if (!canTeleportTo(new BlockPos(x, y, z))) return false;

        //Call the Bukkit teleport event
        org.bukkit.event.entity.EntityTeleportEvent event = org.bukkit.craftbukkit.event.CraftEventFactory.callEntityTeleportEvent(this.tamable, (double) x + 0.5, y, (double) z + 0.5);
        if (event.isCancelled()) {
            // A cancelled event counts as a failed attempt, so the loop goes on to another offset.
            return false;
        }

        //Get final target loc
        org.bukkit.Location to = event.getTo();

        //Change location
        tamable.moveOrInterpolateTo(new Vec3(to.getX(), to.getY(), to.getZ()), to.getYaw(), to.getPitch());
        // Dropping the current path stops navigation from steering the mob toward its old target
        // after the jump.
        this.navigation.stop();
        return true;
    }

    public boolean canTeleportTo(BlockPos pos) {
        PathType pathType = WalkNodeEvaluator.getPathTypeStatic(this.tamable, pos);
        // Accepts only spots that the walk node evaluator classes as walkable.
        if (pathType != PathType.WALKABLE) {
            return false;
        }

        this.tamable.level().getBlockState(pos.below());
        BlockPos blockpos = pos.subtract(this.tamable.blockPosition());
        // Moves the mob's bounding box by the offset from its current block to the target, and
        // accepts the spot only if nothing collides with that box.
        return this.tamable.level().noCollision(this.tamable, this.tamable.getBoundingBox().move(blockpos));
    }
}
