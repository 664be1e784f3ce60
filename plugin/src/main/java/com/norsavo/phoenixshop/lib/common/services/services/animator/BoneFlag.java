package com.norsavo.phoenixshop.lib.common.services.services.animator;

/**
 * Enumeration representing different parts of an entity that can be animated.
 */
public enum BoneFlag {

    /**
     * Represents the entity itself.
     * @deprecated
     */
    @Deprecated ENTITY,

    /**
     * Represents the body of the entity.
     */
    BODY,

    /**
     * Represents the head of the entity.
     */
    HEAD,

    /**
     * Represents the left arm of the entity.
     */
    LEFT_ARM,

    /**
     * Represents the left leg of the entity.
     */
    LEFT_LEG,

    /**
     * Represents the right arm of the entity.
     */
    RIGHT_ARM,

    /**
     * Represents the right leg of the entity.
     */
    RIGHT_LEG
}
