/*
 * Lets a CustomPathfinder act as a server AI Goal by passing every query and lifecycle call the
 * goal selector makes (use checks, interruptibility, start, tick, stop) straight through to the
 * wrapped object, which holds all the logic and state.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.pathfinding;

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

    /**
     * The server's interruptable check maps to the wrapped object's canInterrupt.
     */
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

    public CustomPathfinder getPathfinder() {
        return pathfinder;
    }
}
