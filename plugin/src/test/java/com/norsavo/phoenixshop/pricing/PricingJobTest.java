package com.norsavo.phoenixshop.pricing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.io.File;

import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The price generator: an admin prices a category from a preset, then undoes it. */
class PricingJobTest {

    @Test
    void pricesAreAppliedToACategoryAndUndone(@TempDir File folder) throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer alice = lite.admin("Alice");
            ShopItem diamond = lite.core().getShopsManager().get("shop").getCategory("ores-and-gems").getItem("diamond");

            lite.server.runOnMain(() -> alice.performCommand("pshop prices"));
            // The shop, its Ores and Gems category, the OP preset, Apply and its confirmation.
            click(lite, alice, "Prices", 10);
            click(lite, alice, "Prices of shop", 15);
            click(lite, alice, "Economy for shop", 11);
            click(lite, alice, "shop - Op", 51);
            click(lite, alice, "Are you sure?", 15);
            assertTrue(alice.getMessages().contains("Prices set for 5 items (0 had no known value)."));
            assertEquals(4000, diamond.getBuyPrice(), 1e-9);
            assertEquals(1, lite.core().getPricing().getConfiguration().getHistory().size());

            // Back on the first screen: Undo, and its confirmation.
            click(lite, alice, "Prices", 52);
            click(lite, alice, "Are you sure?", 15);
            assertTrue(alice.getMessages().contains("Restored 5 prices (0 skipped)."));
            assertEquals(200, diamond.getBuyPrice(), 1e-9);
        }
    }

    /** Clicks the slot of the menu of that title, once it shows something there. */
    private static void click(Started lite, CraftPlayer player, String title, int slot) throws InterruptedException {
        for (int wait = 0; wait < 1000 && !lite.server.callOnMain(() -> player.getOpenInventory().getTitle().equals(title)
                && player.getOpenInventory().getTopInventory().getItem(slot) != null); wait++) {
            Thread.sleep(20);
        }
        Thread.sleep(60);
        player.click(slot, ClickType.LEFT);
    }
}
