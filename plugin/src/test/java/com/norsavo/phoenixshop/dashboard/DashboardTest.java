package com.norsavo.phoenixshop.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.norsavo.phoenixshop.Started;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.dashboard.DashboardStandIn;

/** The web dashboard, pointed at the dashboard stand-in on this machine. */
class DashboardTest {

    @Test
    void registersUploadsTheCatalogueAndTradesAndLinksTheServer(@TempDir File folder) throws Exception {
        try (DashboardStandIn api = DashboardStandIn.start(0, line -> { });
             Started lite = Started.liteWithDashboard(folder, api.getUrl(), "Vault")) {
            CraftPlayer admin = lite.admin("Alice");
            admin.getInventory().addItem(new ItemStack(Material.DIAMOND));
            lite.server.runOnMain(() -> admin.performCommand("pshop sell shop ores-and-gems diamond"));
            lite.await(() -> admin.getMessages().stream().anyMatch(line -> line.startsWith("You sold")));
            // The trade is written off the main thread; the first upload comes 30 seconds after the start.
            Thread.sleep(500);
            lite.server.runTicks(600);
            lite.await(() -> !api.getUploads().isEmpty());

            JsonObject upload = api.getUploads().get(0);
            assertEquals(1, api.getServers().size());
            assertEquals("shop", upload.getAsJsonObject("catalog").getAsJsonArray("shops").get(0).getAsJsonObject().get("id").getAsString());
            assertEquals("Alice", upload.getAsJsonArray("transactions").get(0).getAsJsonObject().get("player_name").getAsString());
            assertEquals("LITE", upload.getAsJsonObject("server").get("edition").getAsString());

            lite.server.runOnMain(() -> admin.performCommand("pshop dashboard link"));
            lite.await(() -> admin.getMessages().stream().anyMatch(line -> line.matches("Link code: \\w{6} \\(valid 10 minutes\\) at http://127\\.0\\.0\\.1:\\d+/link/\\w{6}")));
            lite.server.runOnMain(() -> admin.performCommand("pshop dashboard"));
            lite.await(() -> admin.getMessages().stream().anyMatch(line -> line.startsWith("Dashboard: connected - last upload: ")));
        }
    }
}
