/*
 * Five parrot variant constants, plain values with no fields or methods.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums;

public enum ParrotVariant {
    BLUE,
    CYAN,
    GRAY,
    GREEN,
    RED
}
