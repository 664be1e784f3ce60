package com.norsavo.phoenixshop.lib.common.nms.interfaces.pathfinding;

/**
 * A goal as registered on an entity, with its priority, as the goal queries return it.
 */
public interface WrappedPathfinder {
}
