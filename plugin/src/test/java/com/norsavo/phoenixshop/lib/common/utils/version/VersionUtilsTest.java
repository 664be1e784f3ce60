package com.norsavo.phoenixshop.lib.common.utils.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    @Test
    void bukkitVersionGivesTheAdapterName() {
        assertEquals("v1_21_R11", VersionUtils.extractNMSVersion("1.21.11-R0.1-SNAPSHOT"));
        assertEquals("v1_20_R6", VersionUtils.extractNMSVersion("1.20.6-R0.1-SNAPSHOT"));
        assertEquals("v1_21_R1", VersionUtils.extractNMSVersion("1.21-R0.1-SNAPSHOT"));
        assertEquals("v26_R1", VersionUtils.extractNMSVersion("26.1-R0.1-SNAPSHOT"));
        // The adapter of 1.21.11 lives in CraftBukkit's v1_21_R7 package.
        assertEquals("v1_21_R7", ServerVersion.valueOf(VersionUtils.extractNMSVersion("1.21.11-R0.1-SNAPSHOT")).getPackageName());
    }

    @Test
    void textWithoutVersionIsNoAdapterName() {
        assertEquals("unknown", VersionUtils.extractNMSVersion("unknown"));
        assertThrows(IllegalArgumentException.class, () -> ServerVersion.valueOf(VersionUtils.extractNMSVersion("1.19.4-R0.1-SNAPSHOT")));
    }
}
