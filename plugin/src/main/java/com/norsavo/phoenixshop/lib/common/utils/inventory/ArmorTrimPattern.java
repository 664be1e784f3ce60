package com.norsavo.phoenixshop.lib.common.utils.inventory;

import java.util.Locale;

public enum ArmorTrimPattern {
    SENTRY,
    DUNE,
    COAST,
    WILD,
    WARD,
    EYE,
    VEX,
    TIDE,
    SNOUT,
    RIB,
    SPIRE,
    WAYFINDER,
    SHAPER,
    SILENCE,
    RAISER,
    HOST,
    FLOW,
    BOLT;

    /**
     * Gives the lower-case name with the minecraft namespace, e.g. "minecraft:wayfinder".
     */
    public String getNamespace(){
        return "minecraft:" + name().toLowerCase(Locale.ROOT);
    }
}
