package com.norsavo.phoenixshop.playershops;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavo.phoenixshop.ShopsOnServer;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHook;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A trade at a chest shop: how many items move, what is paid, the owner's tax, and a partial trade. */
class ChestShopTradeTest {

    @TempDir
    File folder;
    private ShopsOnServer shops;
    private VaultHook money;
    private Player owner;
    private Player customer;
    private PlayerShop shop;
    private Inventory chest;

    @BeforeEach
    void start() throws Exception {
        shops = new ShopsOnServer(folder);
        money = shops.core.getHookRegistry().getHook(VaultHook.class);
        owner = shops.server.join("Alice");
        customer = shops.server.join("Steve");
        money.addMoney(customer, 100);
        // Eight diamonds for 40 per trade, 10% of the owner's takings go as tax.
        shops.core.getChestShopSettings().setPlayerShopTax(10D);
        shop = shops.shop("Alice", PlayerShopMode.BUY, new ItemStack(Material.DIAMOND), 0);
        shop.setAmount(8);
        shop.setBuyPrice(40);
        chest = PlayerShopsManager.stockOf(shop);
    }

    @AfterEach
    void stop() {
        shops.close();
    }

    private int diamonds(Inventory inventory) {
        return PlayerShopTransactions.count(inventory.getContents(), new ItemStack(Material.DIAMOND));
    }

    @Test
    void aTradeMovesItsAmountForItsPriceAndPaysTheOwnerThePriceLessTax() {
        chest.addItem(new ItemStack(Material.DIAMOND, 20));

        shops.server.runOnMain(() -> shops.core.getPlayerShopTransactions().buy(customer, shop, 8));

        assertEquals(8, diamonds(customer.getInventory()));
        assertEquals(12, diamonds(chest));
        assertEquals(60, money.getBalance(customer));
        assertEquals(36, money.getBalance(owner));
    }

    @Test
    void aShortStockSellsWhatIsLeftAtItsShareOfThePriceOnlyWhilePartialTradesAreOn() {
        chest.addItem(new ItemStack(Material.DIAMOND, 5));
        shops.core.getChestShopSettings().setPlayerShopPartialTrades(false);

        shops.server.runOnMain(() -> shops.core.getPlayerShopTransactions().buy(customer, shop, 8));
        assertEquals(0, diamonds(customer.getInventory()));
        assertEquals(100, money.getBalance(customer));

        shops.core.getChestShopSettings().setPlayerShopPartialTrades(true);
        shops.server.runOnMain(() -> shops.core.getPlayerShopTransactions().buy(customer, shop, 8));
        // Five of eight cost five eighths of 40; the owner keeps 90% of it.
        assertEquals(5, diamonds(customer.getInventory()));
        assertEquals(75, money.getBalance(customer));
        assertEquals(22.5, money.getBalance(owner));
    }
}
