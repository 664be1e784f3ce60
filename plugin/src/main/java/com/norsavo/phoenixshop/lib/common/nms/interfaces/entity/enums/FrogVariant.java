/*
 * Three frog variant constants, plain values with no fields or methods.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums;

public enum FrogVariant {
    TEMPERATE,
    WARM,
    COLD
}
