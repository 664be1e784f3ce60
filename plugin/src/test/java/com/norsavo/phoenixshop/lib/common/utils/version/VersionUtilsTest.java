package com.norsavo.phoenixshop.lib.common.utils.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    @Test
    void bukkitVersionGivesTheAdapterName() {
        assertEquals("v1_21_R11", VersionUtils.extractNMSVersion("1.21.11-R0.1-SNAPSHOT"));
        assertEquals("v1_20_R6", VersionUtils.extractNMSVersion("1.20.6-R0.1-SNAPSHOT"));
        assertEquals("v1_21_R1", VersionUtils.extractNMSVersion("1.21-R0.1-SNAPSHOT"));
        assertEquals("v26_R1", VersionUtils.extractNMSVersion("26.1-R0.1-SNAPSHOT"));
    }

    @Test
    void textWithoutVersionIsKeptForTheErrorMessage() {
        assertEquals("unknown", VersionUtils.extractNMSVersion("unknown"));
    }
}
