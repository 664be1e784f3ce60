package com.norsavo.phoenixshop.lib.common.nms.interfaces.pathfinding;

/**
 * A goal written by the caller and run by the server's goal system: the server asks canStart each
 * tick, then calls start, tick while canContinueToUse holds, and stop.
 */
public interface CustomPathfinder {
    boolean canStart();

    boolean canContinueToUse();

    /**
     * Whether a goal of higher priority may take over while this one runs.
     */
    boolean canInterrupt();

    void start();

    void tick();

    void stop();
}
