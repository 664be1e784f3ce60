/*
 * Lists five action kinds: engine, animation, entity, bone and frame.
 */
package com.norsavo.phoenixshop.lib.common.services.services.animator;

public enum ActionType {
    ENGINE,
    ANIMATION,
    ENTITY,
    BONE, FRAME
}
