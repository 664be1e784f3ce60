/*
 * Adapts a CustomPathfinder to the server's Goal type by passing each goal-selector callback (can
 * use, can continue, interruptible, start, tick, stop) straight to the wrapped pathfinder.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.pathfinding;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.pathfinding.CustomPathfinder;

import net.minecraft.world.entity.ai.goal.Goal;

public final class CustomPathFindingImpl extends Goal {

	private final CustomPathfinder pathfinder;

	public CustomPathFindingImpl(CustomPathfinder pathfinder) {
		this.pathfinder = pathfinder;
	}

	@Override
	public boolean canUse() {
		return pathfinder.canStart();
	}

	@Override
	public boolean canContinueToUse() {
		return pathfinder.canContinueToUse();
	}

	@Override
	public boolean isInterruptable() {
		// The pathfinder's answer decides whether the goal selector may replace this goal with
		// another goal.
		return pathfinder.canInterrupt();
	}

	@Override
	public void start() {
		pathfinder.start();
	}

	@Override
	public void tick() {
		pathfinder.tick();
	}

	@Override
	public void stop() {
		pathfinder.stop();
	}
	/**
	 * Get the CustomPathfinder implementation.
	 * @return CustomPathfinder
	 */
	public CustomPathfinder getPathfinder() {
		return pathfinder;
	}
}
