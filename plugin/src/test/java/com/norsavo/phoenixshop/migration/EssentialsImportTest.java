package com.norsavo.phoenixshop.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.TestCore;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.migration.impl.EssentialsWorthMigration;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Essentials' worth.yml read into a shop of sell prices, and a worth.yml that is no YAML. */
class EssentialsImportTest {

    @TempDir
    File folder;

    @Test
    void worthsBecomeSellPricesAndABrokenFileIsReported() throws Exception {
        try (TestCore test = new TestCore(folder)) {
            File worth = new File(folder, "plugins/Essentials/worth.yml");
            Files.createDirectories(worth.getParentFile().toPath());
            Files.writeString(worth.toPath(), "worth:\n  stone: 1.5\n  diamond: 100\n  dirt: 0\n  moonstone: 3\n");
            Migration migration = new EssentialsWorthMigration(worth.getParentFile().getParentFile());

            ImportReport report = test.getCore().getMigrations().read(migration);
            Map<String, Double> prices = new HashMap<>();
            for (Category category : report.getShops().get(0).getCategories())
                for (ShopItem item : category.getItems())
                    prices.put(item.getIdentifier(), item.getSellPrice());
            // A worth of 0 sells nothing; a name that is no item is reported.
            assertEquals(Map.of("stone", 1.5, "diamond", 100.0), prices);
            assertTrue(report.hasWarning("import.reasons.item-unknown"));

            Files.writeString(worth.toPath(), "worth:\n  stone: [1.5\n");
            report = test.getCore().getMigrations().read(migration);
            assertTrue(report.getShops().isEmpty());
            assertTrue(report.hasWarning("import.reasons.unreadable"));
        }
    }
}
