/*
 * Seven rabbit type constants, plain values with no fields or methods.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums;

public enum RabbitType {
    BLACK,
    BLACK_AND_WHITE,
    BROWN,
    GOLD,
    SALT_AND_PEPPER,
    THE_KILLER_BUNNY,
    WHITE
}
