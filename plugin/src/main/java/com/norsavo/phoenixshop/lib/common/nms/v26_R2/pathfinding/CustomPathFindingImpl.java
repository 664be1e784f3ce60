/*
 * Adapts a CustomPathfinder to the server's Goal type so the entity's goal selector can run it.
 * Each lifecycle callback the selector invokes (canUse, canContinueToUse, isInterruptable, start,
 * tick, stop) is forwarded unchanged to the matching pathfinder method.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.pathfinding;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.pathfinding.CustomPathfinder;

import net.minecraft.world.entity.ai.goal.Goal;

public final class CustomPathFindingImpl extends Goal {

    private final CustomPathfinder pathfinder;

    public CustomPathFindingImpl(CustomPathfinder pathfinder) {
        this.pathfinder = pathfinder;
    }

    @Override
    public boolean canUse() {
        return this.pathfinder.canStart();
    }

    @Override
    public boolean canContinueToUse() {
        return this.pathfinder.canContinueToUse();
    }

    @Override
    public boolean isInterruptable() {
        return this.pathfinder.canInterrupt();
    }

    @Override
    public void start() {
        this.pathfinder.start();
    }

    @Override
    public void tick() {
        this.pathfinder.tick();
    }

    @Override
    public void stop() {
        this.pathfinder.stop();
    }

    /**
     * Gives callers the wrapped pathfinder, for example to tell which custom logic a registered
     * goal runs.
     */
    public CustomPathfinder getPathfinder() {
        return pathfinder;
    }
}
