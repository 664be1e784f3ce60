/*
 * Eleven cat type constants, plain values with no fields or methods.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums;

public enum CatType {
    ALL_BLACK,
    BLACK,
    BRITISH_SHORTHAIR,
    CALICO,
    JELLIE,
    PERSIAN,
    RAGDOLL,
    RED,
    SIAMESE,
    TABBY,
    WHITE
}
