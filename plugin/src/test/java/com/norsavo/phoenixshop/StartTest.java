package com.norsavo.phoenixshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void liteStartsFullyAndAnswersItsCommand(@TempDir File folder) throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            assertTrue(lite.platform.isStarted());
            assertEquals(ShopPlatform.LicenseState.NOT_NEEDED, lite.platform.getLicenseState());
            assertNotNull(lite.server.getCommandMap().getCommand("phoenixshop"));
            CraftPlayer admin = lite.admin("Alice");
            lite.server.runOnMain(() -> admin.performCommand("pshop"));
            assertTrue(admin.getMessages().stream().anyMatch(line -> line.contains("/pshop editor")));
        }
    }

    @Test
    void premiumStartsInLimitedModeWithoutItsLicence(@TempDir File folder) throws Exception {
        try (Started premium = Started.premium(folder)) {
            for (int tick = 0; tick < 400 && !premium.platform.isStarted(); tick++) {
                premium.server.runTicks(1);
            }
            assertTrue(premium.platform.isStarted());
            assertEquals(ShopPlatform.LicenseState.LIMITED, premium.platform.getLicenseState());
            assertNotNull(premium.server.getCommandMap().getCommand("phoenixshop"));
        }
    }
}
