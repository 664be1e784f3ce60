/*
 * Fourteen attribute kinds as plain constants with no fields, so the Lombok constructor annotation
 * produces a constructor that takes no parameters.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.attributes;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum AttributeType {
    MAX_HEALTH,
    FOLLOW_RANGE,
    KNOCKBACK_RESISTANCE,
    MOVEMENT_SPEED,
    FLYING_SPEED,
    ATTACK_DAMAGE,
    ATTACK_KNOCKBACK,
    ATTACK_SPEED,
    ARMOR,
    ARMOR_TOUGHNESS,
    LUCK,
    MAX_ABSORPTION,
    JUMP_STRENGTH,
    ZOMBIE_SPAWN_REINFORCEMENTS;
}
