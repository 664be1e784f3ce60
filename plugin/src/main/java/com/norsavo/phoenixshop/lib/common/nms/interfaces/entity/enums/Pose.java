package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums;

/**
 * Entity poses. The constants carry the server's own pose names, because the adapters convert in
 * both directions by name.
 */
public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    LONG_JUMPING,
    DYING,
    CROAKING,
    USING_TONGUE,
    SITTING,
    ROARING,
    SNIFFING,
    EMERGING,
    DIGGING,
    SLIDING,
    SHOOTING,
    INHALING
}
