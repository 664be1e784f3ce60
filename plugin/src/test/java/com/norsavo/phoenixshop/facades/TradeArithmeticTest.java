package com.norsavo.phoenixshop.facades;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavo.phoenixshop.api.events.TransactionKind;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.economy.providers.ExperienceProvider;
import com.norsavo.phoenixshop.managers.shop.Category;
import com.norsavo.phoenixshop.managers.shop.PurchaseItem;
import com.norsavo.phoenixshop.managers.shop.Shop;
import com.norsavo.phoenixshop.managers.shop.ShopItem;

import java.io.File;

import org.bukkit.craftbukkit.v1_21_R7.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a trade moves and costs: lots, multipliers and the rounding of the currency. */
class TradeArithmeticTest {

    @TempDir
    File folder;

    @Test
    void lotsSizeTheTrade() {
        ShopItem item = new ShopItem();
        item.setAmount(16);
        item.setMaxPerPurchase(5);
        assertEquals(48, new TransactionContext(null, null, item, TransactionKind.BUY, 3, null, 0).getItemCount());
        assertEquals(5, item.capBuyLots(8));
        item.setMaxPerPurchase(ShopItem.UNLIMITED);
        assertEquals(8, item.capBuyLots(8));

        // A sale takes the sell item's amount; the least sale rounds up to whole lots.
        PurchaseItem sold = new PurchaseItem();
        sold.setAmount(64);
        item.setSellItem(sold);
        item.setMinSell(130);
        assertEquals(16, item.getLot(true));
        assertEquals(64, item.getLot(false));
        assertEquals(3, item.getMinSellLots());
        assertEquals(192, new TransactionContext(null, null, item, TransactionKind.SELL, 3, null, 0).getItemCount());
    }

    @Test
    void multipliersStackAndASaleCutsOnlyPurchases() {
        CraftServer server = new CraftServer(folder);
        try {
            Player alice = server.join("Alice");
            ShopItem item = new ShopItem();
            Category category = new Category();
            category.getItems().add(item);
            Shop shop = new Shop();
            shop.getCategories().add(category);

            ShopFacade facade = new ShopFacade(null);
            facade.setPriceModifier(new PriceModifier() {
                @Override
                public double buy(Player player) {
                    return 1.5;
                }

                @Override
                public double sell(Player player) {
                    // Not a factor: a modifier of 0 or less leaves the price as it is.
                    return 0;
                }
            });
            facade.setCategorySale(sale -> 20);
            assertEquals(12.0, facade.totalOf(alice, shop, item, 10, true), 1e-9);
            assertEquals(10.0, facade.totalOf(alice, shop, item, 10, false), 1e-9);

            // A sale above 100 percent makes the item free, never paid for.
            facade.setCategorySale(sale -> 150);
            assertEquals(0.0, facade.totalOf(alice, shop, item, 10, true), 1e-9);
        } finally {
            server.shutdown();
        }
    }

    @Test
    void chargesRoundUpAndPayoutsRoundDown() {
        Currency experience = new Currency("experience", "XP", "Experience", "", new ExperienceProvider(null));
        assertEquals(11, experience.round(10.2, true));
        assertEquals(4, experience.round(4.9, false));
        // Float noise within the tolerance is no extra point.
        assertEquals(2, experience.round(2.0000001, true));
        assertEquals(3, experience.round(2.9999996, false));

        CraftServer server = new CraftServer(folder);
        try {
            Player alice = server.join("Alice");
            // Level 5 is 55 points, and half of the 17 to level 6 makes 64.
            alice.setLevel(5);
            alice.setExp(0.5f);
            assertEquals(64, experience.getProvider().balance(alice));
            experience.take(alice, 10.2, null, null);
            assertEquals(53, experience.getProvider().balance(alice));
            assertEquals(4, alice.getLevel());
        } finally {
            server.shutdown();
        }
    }
}
