package com.norsavo.phoenixshop.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavo.phoenixshop.TestCore;
import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.managers.shop.ShopItem;
import com.norsavo.phoenixshop.storage.models.Transaction;
import com.norsavo.phoenixshop.storage.models.TransactionSource;
import com.norsavo.phoenixshop.storage.models.TransactionTotal;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The transaction store writes trades to SQLite and reads them back by source, player, shop and kind. */
class TransactionStoreTest {

    @TempDir
    File folder;

    @Test
    void tradesAreWrittenAndReadBack() throws Exception {
        try (TestCore test = new TestCore(folder)) {
            TransactionStore store = test.getCore().getTransactionStore();
            store.load();
            Player alice = test.getServer().join("Alice");

            store.record(alice, "blocks", new ShopItem(), TransactionKind.BUY, 2, 20.0, "money",
                    Arrays.asList(new ItemStack(Material.STONE, 64), new ItemStack(Material.STONE, 36)));
            waitFor(store, 1);
            store.recordPlayerShop(alice, "chest-1", TransactionKind.SELL, 5, 7.5, null,
                    Arrays.asList(new ItemStack(Material.DIAMOND, 5)));
            waitFor(store, 2);

            List<Transaction> chestShop = store.find(TransactionSource.PLAYER_SHOP, alice.getUniqueId(), null, null, null, 0, 10, 0);
            assertEquals(1, chestShop.size());
            assertEquals("DIAMOND", chestShop.get(0).getItem());
            assertEquals(5, chestShop.get(0).getItemCount());

            List<Transaction> bought = store.find(TransactionSource.SHOP, alice.getUniqueId(), "blocks", TransactionKind.BUY.name(), null, 0, 10, 0);
            assertEquals(1, bought.size());
            assertEquals("STONE", bought.get(0).getItem());
            // The moved stacks are merged and cut into full stacks again: 100 stone, 64 and 36.
            assertEquals(100, bought.get(0).getItemCount());
            assertEquals(2, bought.get(0).getStacks().size());

            assertEquals(0, store.count(TransactionSource.SHOP, alice.getUniqueId(), null, TransactionKind.SELL.name(), null, 0));
            List<TransactionTotal> totals = store.totals(TransactionSource.SHOP, alice.getUniqueId(), null, null, null, 0);
            assertEquals(1, totals.size());
            assertEquals(20.0, totals.get(0).getMoney());
            assertEquals(100, totals.get(0).getItems());
            store.unload();
        }
    }

    /** Rows are written off the calling thread; waits until {@code rows} are on the books. */
    private static void waitFor(TransactionStore store, int rows) throws InterruptedException {
        for (int tries = 0; tries < 100 && store.latestId() < rows; tries++) {
            Thread.sleep(50);
        }
        assertEquals(rows, store.latestId());
    }
}
