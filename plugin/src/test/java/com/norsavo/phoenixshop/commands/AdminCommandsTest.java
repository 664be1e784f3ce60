package com.norsavo.phoenixshop.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /pshop admin commands of each edition; Premium runs in limited mode here, as it has no licence. */
class AdminCommandsTest {

    @Test
    void liteAnswersItsAdminCommandsAndTeasesThePremiumOnes(@TempDir File folder) throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer admin = lite.server.join("Alice", true);
            CraftPlayer player = lite.server.join("Bob");
            run(lite, admin, "pshop reload", "pshop doctor", "pshop list items shop ores-and-gems", "pshop info shop",
                    "pshop info", "pshop limits", "pshop addons", "pshop forms", "pshop link", "pshop changelog");
            run(lite, player, "pshop doctor");
            lite.await(() -> admin.getMessages().stream().anyMatch(line -> line.startsWith("Could not link the server: "))
                    && admin.getMessages().contains("PhoenixShop (free version)") && admin.getOpenInventory().getTitle().equals("Changelog"));
            List<String> messages = admin.getMessages();
            for (String line : List.of("Reloaded. 1 shops loaded.", "[ OK ] License: free version", "Items of shop in ores-and-gems (5):",
                    "Categories: 12/12, items: 49 (49 buyable, 49 sellable)", "Buy and sell limits is a Premium feature.",
                    "Add-ons is a Premium feature.", "This is only for Bedrock players.", "Asking for a link code...",
                    "Usage: /pshop info <shop> - Show a shop in detail, and what keeps it from opening")) {
                assertTrue(messages.contains(line), line);
            }
            // The update server cannot be reached: the changelog says so.
            assertEquals(Material.BARRIER, admin.getOpenInventory().getTopInventory().getItem(13).getType());
            assertTrue(player.getMessages().contains("You do not have permission to use this command."));
        }
    }

    @Test
    void premiumInLimitedModeRefusesWhatItsMessageSaysAndKeepsTheRest(@TempDir File folder) throws Exception {
        try (Started premium = Started.premium(folder, "Vault")) {
            premium.await(premium.platform::isStarted);
            CraftPlayer admin = premium.server.join("Alice", true);
            run(premium, admin, "pshop editor", "pshop database", "pshop sell shop ores-and-gems diamond", "sell hand",
                    "pshop reload", "pshop doctor", "ah");
            admin.writeSign(premium.server.getWorlds().get(0).getBlockAt(0, 65, 2), "[pshop]");
            premium.await(() -> admin.getMessages().stream().anyMatch(line -> line.startsWith("The license is still not valid: "))
                    && admin.getMessages().stream().anyMatch(line -> line.startsWith("PhoenixShop runs in limited mode: "))
                    && admin.getOpenInventory().getTitle().equals("Collection Bin"));
            List<String> messages = admin.getMessages();
            assertEquals(5, Collections.frequency(messages, "This is not available while PhoenixShop runs in limited mode."));
            for (String line : List.of("Reloaded. 1 shops loaded.", "Checking the license again...",
                    "The auction house is limited to your collection bin right now.",
                    "PhoenixShop runs in limited mode: the license server could not be reached (api.license-service.example)",
                    "[FAIL] License: limited mode: the license server could not be reached (api.license-service.example)")) {
                assertTrue(messages.contains(line), line);
            }
        }
    }

    private static void run(Started started, CraftPlayer player, String... commands) {
        for (String command : commands) {
            started.server.runOnMain(() -> player.performCommand(command));
        }
    }
}
