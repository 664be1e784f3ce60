/*
 * Goal that keeps a mob with a human owner. While the goal is active, the mob periodically hands
 * the owner to its navigation, or it teleports to a random spot near the owner when far off. The
 * goal machinery calls b() to decide whether to start, then d(), then a() on each tick while c()
 * holds, then e(). d() and e() save and restore one path cost around each run. Distance checks
 * compare tamable.g(owner) against squared thresholds. Teleports go through Bukkit's
 * EntityTeleportEvent, so listeners can cancel or redirect them.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.pathfinding;

import java.util.EnumSet;

import lombok.Getter;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.ai.goal.PathfinderGoal;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
import net.minecraft.world.entity.ai.navigation.NavigationFlying;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.level.IWorldReader;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfinderNormal;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_21_R7.event.CraftEventFactory;
import org.bukkit.event.entity.EntityTeleportEvent;

@Getter
public class PathfinderGoalFollowPlayerImpl extends PathfinderGoal {
    /**
     * Used squared: a tamable.g(owner) value of 144 or more switches a() from navigating to
     * teleporting.
     */
    public static final int TELEPORT_WHEN_DISTANCE_IS = 12;
    private static final int MIN_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING = 2;
    /**
     * The x and z offsets are drawn from minus to plus this value. Any pair where both offsets are
     * under 2 in magnitude is dropped.
     */
    private static final int MAX_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING = 3;
    private static final int MAX_VERTICAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING = 1;
    private final EntityInsentient tamable;
    private EntityLiving owner;
    private final IWorldReader level;
    private final double speedModifier;
    private final NavigationAbstract navigation;
    /**
     * Counts down to the next navigation or teleport step. d() sets it to 0, so the first tick
     * acts.
     */
    private int timeToRecalcPath;
    private final float stopDistance;
    private final float startDistance;
    private float oldWaterCost;
    private final boolean canFly;

    public PathfinderGoalFollowPlayerImpl(EntityInsentient mob, EntityHuman owner, double speedModifier, float start, float stop, boolean canFly) {
        super();
        this.tamable = mob;
        this.owner = owner;
        this.level = mob.ao();
        this.speedModifier = speedModifier;
        this.navigation = mob.N();
        this.startDistance = start;
        this.stopDistance = stop;
        this.canFly = canFly;
        this.a(EnumSet.of(Type.a, Type.b));
        // Only Navigation and NavigationFlying pass this check; any other type throws, even though
        // the fields are already set.
        if (!(mob.N() instanceof Navigation) && !(mob.N() instanceof NavigationFlying)) {
            throw new IllegalArgumentException("Unsupported mob type for FollowOwnerGoal");
        }
    }

    @Override
    public boolean b() {
        if (owner == null) {
            return false;
        } else if (owner.au()) {
            return false;
        } else if (unableToMove()) {
            return false;
        } else if (tamable.g(owner) < startDistance * startDistance) {
            return false;
        }
        return true;
    }

    @Override
    public boolean c() {
        // Ends when navigation.l() is true or the mob cannot move. Otherwise the goal continues
        // only while the value is above stopDistance squared, so landing exactly on the threshold
        // stops it.
        return navigation.l() ? false : (unableToMove() ? false : tamable.g(owner) > stopDistance * stopDistance);
    }

    private boolean unableToMove() {
        return tamable.cq() || tamable.S_();
    }

    @Override
    public void d() {
        timeToRecalcPath = 0;
        // Saved first so that e() restores the mob's own value rather than 0.
        oldWaterCost = tamable.a(PathType.j);
        tamable.a(PathType.j, 0.0F);
    }

    @Override
    public void e() {
        navigation.n();
        tamable.a(PathType.j, oldWaterCost);
    }

    @Override
    public void a() {
        boolean tp = shouldTryTeleportToOwner();
        if (!tp) {
            tamable.J().a(owner, 10.0F, tamable.ac());
        }

        // After d(), 0 decrements to -1 and the first tick acts. a(10) then sets the wait before
        // the next step.
        if (--timeToRecalcPath <= 0) {
            timeToRecalcPath = a(10);

            if (tp) {
                tryToTeleportToOwner();
            } else {
                navigation.a(owner, speedModifier);
            }
        }

    }

    public boolean shouldTryTeleportToOwner() {
        EntityLiving owner = getOwner();
        return owner != null && tamable.g(getOwner()) >= TELEPORT_WHEN_DISTANCE_IS * TELEPORT_WHEN_DISTANCE_IS;
    }

    public void tryToTeleportToOwner() {
        EntityLiving owner = getOwner();
        if (owner != null) {
            this.teleportToAroundBlockPos(owner.dK());
        }
    }

    private void teleportToAroundBlockPos(BlockPosition blockPos) {
        // Makes up to 10 tries, and skipped offsets count toward them. If all fail, nothing moves,
        // and a() tries again at the next step while the owner is still far.
        for (int i = 0; i < 10; ++i) {
            int xOffset = tamable.as.a(-MAX_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING, MAX_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING);
            int zOffset = tamable.as.a(-MAX_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING, MAX_HORIZONTAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING);
            // Keeps the spot outside the inner square. Offsets (1, -1) are skipped, while (2, 0)
            // or (0, -2) are tried.
            if (Math.abs(xOffset) >= 2 || Math.abs(zOffset) >= 2) {
                int yOffset = tamable.as.a(-MAX_VERTICAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING, MAX_VERTICAL_DISTANCE_FROM_PLAYER_WHEN_TELEPORTING);
                if (this.maybeTeleportTo(blockPos.u() + xOffset, blockPos.v() + yOffset, blockPos.w() + zOffset)) {
                    return;
                }
            }
        }

    }

    private boolean maybeTeleportTo(int x, int y, int z) {
        if (!this.canTeleportTo(new BlockPosition(x, y, z))) {
            return false;
        } else {
            // The event is offered the block centre (x + 0.5, z + 0.5), and a cancelled event
            // counts as a failed try. tamable.d then receives event.getTo()'s coordinates, yaw and
            // pitch, so a listener's changes apply; the world of that Location is not read.
            EntityTeleportEvent event = CraftEventFactory.callEntityTeleportEvent(tamable, x + 0.5D, y, z + 0.5D);
            if (event.isCancelled()) {
                return false;
            }
            Location to = event.getTo();
            tamable.d(new Vec3D(to.getX(), to.getY(), to.getZ()), to.getYaw(), to.getPitch());
            navigation.n();
            return true;
        }
    }

    public boolean canTeleportTo(BlockPosition pos) {
        PathType pathType = PathfinderNormal.b(tamable, pos);
        // Any PathType other than c rejects the spot before the level is queried.
        if (pathType != PathType.c) {
            return false;
        } else {
            tamable.ao().a_(pos.e());
            BlockPosition blockPos = pos.b(tamable.dK());
            return tamable.ao().a(tamable, tamable.dj().a(blockPos));
        }
    }
}
