package com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums;

/**
 * Version-neutral equipment slots covering both hands and the four armor slots.
 */
public enum EquipmentSlotWrapper {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
