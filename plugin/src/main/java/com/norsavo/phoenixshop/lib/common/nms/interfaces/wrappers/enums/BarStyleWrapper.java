package com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums;

/**
 * Number suffixes give how many segments the bar is split into.
 */
public enum BarStyleWrapper {
    SOLID,
    SEGMENTED_6,
    SEGMENTED_10,
    SEGMENTED_12,
    SEGMENTED_20
}
