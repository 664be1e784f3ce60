/*
 * Two mushroom cow variant constants, with no fields or methods.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums;

public enum MushroomCowVariant {
    BROWN,
    RED
}
