package com.norsavo.phoenixshop.auctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.PhoenixShop;
import com.norsavo.phoenixshop.TestCore;
import com.norsavo.phoenixshop.auctionhouse.model.Claim;
import com.norsavo.phoenixshop.auctionhouse.model.ClaimReason;
import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.economy.Currency;
import com.norsavo.phoenixshop.internal.Translations;
import com.norsavo.phoenixshop.sdk.api.locales.Locale;
import com.norsavo.phoenixshop.util.Experience;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What listing costs, what a sale is taxed, which prices and how many listings are let through, and what expiry does. */
class AuctionRulesTest {

    @TempDir
    File folder;

    @Test
    void feeTaxPriceRangeAndListingLimit() throws Exception {
        try (TestCore test = new TestCore(folder)) {
            AuctionConfiguration configuration = new AuctionConfiguration();
            configuration.setFeeFlat(2);
            configuration.setFeePercent(10);
            configuration.setSalesTax(10);
            configuration.setCurrencyTaxes(Map.of("experience", 5.0));
            configuration.setItemTaxes(Map.of("diamond", 1.0));
            configuration.setMinPrice(10);
            configuration.setMaxPrice(1000);
            configuration.setListingLimit(1);
            AuctionManager manager = manager(test, configuration);
            CraftPlayer alice = test.getServer().join("Alice");
            Currency experience = test.getCore().getCurrencies().get("experience");

            assertEquals(12.0, manager.fee(100), 1e-9);
            // The item's rate wins over the currency's, which wins over the house rate.
            assertEquals(1.0, manager.taxRate(alice, new ItemStack(Material.DIAMOND), "experience"), 1e-9);
            assertEquals(5.0, manager.taxRate(alice, new ItemStack(Material.STONE), "experience"), 1e-9);
            assertEquals(10.0, manager.taxRate(alice, new ItemStack(Material.STONE), "money"), 1e-9);

            Experience.set(alice, 100);
            alice.clearReceived();
            alice.getInventory().setItemInMainHand(new ItemStack(Material.STONE, 10));
            assertFalse(list(test, manager, alice, 5, experience));
            assertTrue(alice.getMessages().get(0).contains("between 10 XP and 1000 XP"), alice.getMessages().toString());
            assertEquals(100, Experience.total(alice));

            // A listing of 50 costs 2 + 5 points, and is taxed at the currency's 5 percent when sold.
            assertTrue(list(test, manager, alice, 50, experience));
            waitFor(test, () -> manager.countListings(alice.getUniqueId()) == 1);
            assertEquals(93, Experience.total(alice));
            Listing listing = manager.listings().get(0);
            assertEquals(2.5, manager.tax(listing, 50), 1e-9);

            alice.clearReceived();
            assertFalse(list(test, manager, alice, 50, experience));
            assertTrue(alice.getMessages().get(0).contains("limit of 1 listings"), alice.getMessages().toString());
            manager.unload();
        }
    }

    @Test
    void anExpiredListingGoesBackToItsSellersBin() throws Exception {
        try (TestCore test = new TestCore(folder)) {
            AuctionConfiguration configuration = new AuctionConfiguration();
            configuration.setDurations(List.of("1s"));
            configuration.setDefaultDuration("1s");
            AuctionManager manager = manager(test, configuration);
            CraftPlayer alice = test.getServer().join("Alice");
            alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 3));

            assertTrue(list(test, manager, alice, 20, test.getCore().getCurrencies().get("experience")));
            waitFor(test, () -> manager.countListings(alice.getUniqueId()) == 1);
            Thread.sleep(1100);
            test.getServer().runOnMain(manager::tick);
            waitFor(test, () -> !manager.claimsOf(alice.getUniqueId()).isEmpty());

            assertTrue(manager.listings().isEmpty());
            Claim claim = manager.claimsOf(alice.getUniqueId()).get(0);
            assertEquals(ClaimReason.EXPIRED, claim.getReason());
            assertEquals(new ItemStack(Material.DIAMOND, 3), claim.getItem());
            manager.unload();
        }
    }

    private static AuctionManager manager(TestCore test, AuctionConfiguration configuration) throws Exception {
        PhoenixShop core = test.getCore();
        core.getTranslationsProvider().initialize(Locale.ENGLISH);
        Translations.register(core);
        configuration.setCurrencies(List.of("experience"));
        core.getTransactionStore().load();
        AuctionManager manager = new AuctionManager(core, configuration, null);
        manager.load();
        return manager;
    }

    private static boolean list(TestCore test, AuctionManager manager, CraftPlayer player, double price, Currency currency) {
        return test.getServer().callOnMain(() -> manager.list(player, null,
                player.getInventory().getItemInMainHand().getAmount(), price, false, manager.defaultDuration(), currency));
    }

    /** The house saves off the server thread and applies the change on it; runs ticks until it shows. */
    private static void waitFor(TestCore test, BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 1000 && !done.getAsBoolean(); tries++) {
            test.getServer().runTicks(1);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
