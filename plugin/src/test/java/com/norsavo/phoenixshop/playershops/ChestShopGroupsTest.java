package com.norsavo.phoenixshop.playershops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.ShopsOnServer;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A chest-shop group switches its shops on and off together, counting only those that changed. */
class ChestShopGroupsTest {

    @TempDir
    File folder;

    @Test
    void disablingAndEnablingAGroupSwitchesOnlyItsShopsThatDiffer() throws Exception {
        try (ShopsOnServer shops = new ShopsOnServer(folder)) {
            PlayerShop first = shops.shop("Alice", PlayerShopMode.BUY, new ItemStack(Material.DIAMOND), 0);
            PlayerShop second = shops.shop("Alice", PlayerShopMode.BUY, new ItemStack(Material.EMERALD), 3);
            PlayerShop alone = shops.shop("Alice", PlayerShopMode.BUY, new ItemStack(Material.COAL), 6);
            ChestShopGroups groups = new ChestShopGroups(shops.core);
            groups.assign(first, "Farm");
            groups.assign(second, "farm");
            second.setFrozen(true);

            shops.server.runOnMain(() -> assertEquals(1, groups.setEnabled("farm", false)));
            assertTrue(first.isFrozen() && second.isFrozen());
            shops.server.runOnMain(() -> assertEquals(2, groups.setEnabled("farm", true)));
            assertFalse(first.isFrozen() || second.isFrozen() || alone.isFrozen());
        }
    }
}
