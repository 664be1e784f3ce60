package com.norsavo.phoenixshop.sdk.api.models;

/**
 * What an {@link Animation} does when it reaches its end.
 */
public enum LoopMode {
    /** Plays once and stops. */
    ONCE,
    /** Starts over from the beginning. */
    LOOP,
    /** Stays on its last frame. */
    HOLD
}
