/*
 * Two panda type constants, plain values with no fields or methods.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity.enums;

public enum PandaType {
    RED,
    SNOW
}
