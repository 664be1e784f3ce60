package com.norsavo.phoenixshop.lib.common.nms.interfaces.particles;

import java.util.function.Function;

/**
 * The library's particles, independent of the server's particle enum.
 */
public enum Particle {
    NOTE,
    DUST_COLOR_TRANSITION,
    DUST_PLUME;

    /**
     * Maps the major Minecraft version (20, 21, 26) to the name of the server's particle constant,
     * or to "NONE" where that version has none. These particles carry the same name on every
     * version; a server without one fails the lookup by name.
     */
    public Function<Integer, String> getFieldNameMapper() {
        return version -> name();
    }
}
