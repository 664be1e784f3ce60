package com.norsavo.phoenixshop.lib.common.nms.interfaces.pathfinding;

/**
 * A goal of the server's goal system.
 */
public interface Pathfinder {

    /**
     * The controls a goal takes while it runs; the constants carry the server's own names.
     */
    enum PathfinderFlag {
        MOVE, LOOK, JUMP, TARGET
    }
}
