/*
 * Adapts a CustomPathfinder to the NMS PathfinderGoal contract. Each override forwards directly to
 * one pathfinder method: b to canStart, c to canContinueToUse, W_ to canInterrupt, d to start, a
 * to tick and e to stop. The adapter adds no state or checks of its own, so all behaviour lives in
 * the wrapped pathfinder.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.pathfinding;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.pathfinding.CustomPathfinder;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.minecraft.world.entity.ai.goal.PathfinderGoal;

@AllArgsConstructor
public final class CustomPathFindingImpl extends PathfinderGoal {
    /**
     * Set by the generated all-args constructor and never reassigned.
     */
    @Getter private final CustomPathfinder pathfinder;

    @Override
    public boolean b() {
        return pathfinder.canStart();
    }

    @Override
    public boolean c() {
        return pathfinder.canContinueToUse();
    }

    @Override
    public boolean W_() {
        return pathfinder.canInterrupt();
    }

    @Override
    public void d() {
        pathfinder.start();
    }

    @Override
    public void a() {
        pathfinder.tick();
    }

    @Override
    public void e() {
        pathfinder.stop();
    }
}
