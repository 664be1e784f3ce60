/*
 * Maps network protocol numbers to the release family they belong to. Each constant lists its
 * protocol numbers, and a static block inverts these into a lookup map when the class loads.
 */
package com.norsavo.phoenixshop.lib.common.utils.version;

import java.util.HashMap;
import java.util.Map;

public enum ClientVersion {
    v1_8(47),
    v1_9(110),
    v1_10(210),
    v1_11(315),
    v1_12(340),
    v1_13(393, 401, 404),
    v1_14(477, 480, 485, 490, 498),
    v1_15(573, 575, 578),
    v1_16(735, 736, 751, 753, 754),
    v1_17(755, 756),
    v1_18(757, 758),
    v1_19(759, 760, 761, 762),
    v1_20(763, 764, 765, 766),
    v1_21(767),
    v26_1(768);

    private static final Map<Integer, ClientVersion> protocolToVersionMap = new HashMap<>();
    private int[] protocolVersions;

    ClientVersion(int... protocolVersions) {
        this.protocolVersions = protocolVersions;
    }

    static {
        for (ClientVersion version : values()) {
            for (int protocolVersion : version.protocolVersions) {
                // values() runs in declaration order and put overwrites, so a number listed under
                // two constants would map to the later one.
                protocolToVersionMap.put(protocolVersion, version);
            }
        }
    }

    /**
     * Returns null for any number that is not listed; for example, 400 gives null while 401 gives
     * v1_13.
     */
    public static ClientVersion findByProtocolVersion(int protocolVersion) {
        return protocolToVersionMap.get(protocolVersion);
    }
}
