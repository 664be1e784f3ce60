package com.norsavo.phoenixshop.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.storage.TransactionStore;
import com.norsavo.phoenixshop.storage.models.Transaction;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /pshop history on Lite, with its Premium tools teased, and the hourly prune of old trades. */
class HistoryJobsTest {

    private static final int FIRST_ROW = 10;
    private static final int PLAYER_TOOL = 46;

    @TempDir
    File folder;

    @Test
    void aSaleShowsInTheHistoryAndThePremiumToolsAreTeased() throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            CraftPlayer alice = lite.admin("Alice");
            alice.holdItem(new ItemStack(Material.STONE, 10));
            run(lite, alice, "sell hand");

            run(lite, alice, "pshop history");
            waitFor(lite, () -> alice.getOpenInventory().getTitle().equals("History")
                    && alice.getOpenInventory().getTopInventory().getItem(FIRST_ROW) != null
                    && alice.getOpenInventory().getTopInventory().getItem(FIRST_ROW).getType() == Material.STONE);
            alice.click(PLAYER_TOOL, ClickType.LEFT);
            run(lite, alice, "pshop history export");
            run(lite, alice, "pshop audit");
            for (String teaser : Arrays.asList("Picking a player in the history is a Premium feature.",
                    "Exporting history is a Premium feature.", "The money-loop audit is a Premium feature.")) {
                assertTrue(alice.getMessages().stream().anyMatch(line -> line.contains(teaser)), alice.getMessages().toString());
            }
        }
    }

    @Test
    void tradesOlderThanTheKeptDaysArePruned() throws Exception {
        try (Started lite = Started.lite(folder)) {
            TransactionStore store = lite.core().getTransactionStore();
            long now = System.currentTimeMillis();
            // The default keeps seven days.
            store.insertAll(Arrays.asList(trade(now), trade(now - TimeUnit.DAYS.toMillis(8))));
            assertEquals(2, store.count(null, null));

            // The first prune runs a minute after the start.
            lite.server.runTicks(20 * 60);
            waitFor(lite, () -> store.count(null, null) == 1);
        }
    }

    private static Transaction trade(long timestamp) {
        Transaction trade = new Transaction();
        trade.setPlayerUuid("c3ee6e1b-6c0f-3a69-9b8e-2f7d2b1a0a01");
        trade.setPlayerName("Alice");
        trade.setShop("shop");
        trade.setItem("STONE");
        trade.setKind("SELL");
        trade.setTimestamp(timestamp);
        return trade;
    }

    private static void run(Started started, CraftPlayer player, String command) {
        started.server.runOnMain(() -> player.performCommand(command));
    }

    /** The history loads its page off the server thread; runs ticks until it shows. */
    private static void waitFor(Started started, BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 1000 && !done.getAsBoolean(); tries++) {
            started.server.runTicks(1);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
