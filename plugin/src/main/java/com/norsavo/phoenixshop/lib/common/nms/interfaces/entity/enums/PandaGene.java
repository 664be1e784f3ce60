/*
 * Seven panda gene constants, plain values with no fields or methods.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums;

public enum PandaGene {
    AGGRESSIVE,
    BROWN,
    LAZY,
    NORMAL,
    PLAYFUL,
    WEAK,
    WORRIED
}
