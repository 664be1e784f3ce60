/*
 * Picks what a session does past its duration: restart, stop, or hold the last frame.
 */
package com.norsavo.phoenixshop.lib.common.services.services.animator;

public enum AnimationType {
    LOOP, ONCE, HOLD
}
