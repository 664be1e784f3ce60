/*
 * Enumerates the gestures or command that can trigger player shop creation.
 */
package com.norsavo.phoenixshop.configurations;

public enum PlayerShopClickCreate {
    SHIFT_LEFT_CLICK,
    LEFT_CLICK_TWICE,
    LEFT_CLICK,
    COMMAND
}
