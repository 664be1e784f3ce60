package com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums;

/**
 * Version-neutral bar colors; implementations map each constant to the server's own color.
 */
public enum BarColorWrapper {
    PINK,
    BLUE,
    RED,
    GREEN,
    YELLOW,
    PURPLE,
    WHITE
}
