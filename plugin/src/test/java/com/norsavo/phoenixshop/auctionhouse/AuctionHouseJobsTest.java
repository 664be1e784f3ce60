package com.norsavo.phoenixshop.auctionhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.auctionhouse.model.Listing;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHook;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The auction house as players use it: /ah and its menus on Lite, what limited mode leaves of it
 * on Premium, and the Premium jobs once a valid licence has taken it out of limited mode.
 */
class AuctionHouseJobsTest {

    /** The first entry of a listings page and the confirm button of a confirm menu. */
    private static final int FIRST = 10;
    private static final int CONFIRM = 15;
    private static final int COLLECT_ALL = 51;

    @TempDir
    File folder;

    @Test
    void aListingIsFoundBoughtPaidForLessTaxAndRecorded() throws Exception {
        try (Started lite = Started.lite(folder, "Vault")) {
            VaultHook money = lite.core().getHookRegistry().getHook(VaultHook.class);
            AuctionManager manager = lite.core().getAuctionHouse().getManager();
            CraftPlayer alice = lite.admin("Alice");
            CraftPlayer bob = lite.admin("Bob");
            money.addMoney(bob, 150);
            alice.holdItem(new ItemStack(Material.DIAMOND, 5));

            run(lite, alice, "ah sell 100");
            waitFor(lite, () -> manager.countListings(alice.getUniqueId()) == 1);
            run(lite, bob, "ah find diamond");
            waitFor(lite, () -> shows(bob, "Auction House", Material.DIAMOND));
            bob.click(FIRST, ClickType.LEFT);
            waitFor(lite, () -> bob.getOpenInventory().getTitle().equals("Confirm Purchase"));
            bob.click(CONFIRM, ClickType.LEFT);

            waitFor(lite, () -> bob.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5));
            assertEquals(50, money.getBalance(bob), 1e-9);
            // The house keeps its 5 percent sales tax.
            waitFor(lite, () -> money.getBalance(alice) == 95);
            run(lite, alice, "ah history");
            waitFor(lite, () -> shows(alice, "Auction History", Material.DIAMOND));
        }
    }

    @Test
    void ownListingsAreCancelledStaffRemovalsWaitInTheBinAndBansHold() throws Exception {
        // A blocked item given by name, as older files did, is upgraded to a full item at the start.
        File house = new File(folder, "plugins/PhoenixShopLite/auction-house.yml");
        house.getParentFile().mkdirs();
        Files.writeString(house.toPath(), "blacklist:\n  items:\n  - emerald\n");
        try (Started lite = Started.lite(folder, "Vault")) {
            assertTrue(Files.readString(house.toPath()).contains("type: EMERALD"));
            AuctionManager manager = lite.core().getAuctionHouse().getManager();
            lite.core().getAuctionHouse().getConfiguration().setSellCooldown(0);
            CraftPlayer alice = lite.admin("Alice");
            CraftPlayer bob = lite.admin("Bob");
            alice.holdItem(new ItemStack(Material.DIAMOND, 5));

            run(lite, alice, "ah sell 10");
            waitFor(lite, () -> manager.countListings(alice.getUniqueId()) == 1);
            run(lite, alice, "ah listings");
            waitFor(lite, () -> shows(alice, "My Auctions", Material.DIAMOND));
            alice.click(FIRST, ClickType.LEFT);
            waitFor(lite, () -> alice.getOpenInventory().getTitle().equals("Cancel Listing"));
            alice.click(CONFIRM, ClickType.LEFT);
            // A seller who is online gets the cancelled items back at once.
            waitFor(lite, () -> alice.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5));

            alice.getInventory().clear();
            alice.holdItem(new ItemStack(Material.DIAMOND, 5));
            run(lite, alice, "ah sell 10");
            waitFor(lite, () -> manager.countListings(alice.getUniqueId()) == 1);
            lite.server.quit(alice);
            run(lite, bob, "ah removeall Alice");
            assertTrue(said(bob, "Run /ah removeall Alice confirm to confirm."), bob.getMessages().toString());
            run(lite, bob, "ah removeall Alice confirm");
            waitFor(lite, () -> manager.claimsOf(alice.getUniqueId()).size() == 1);

            CraftPlayer back = lite.admin("Alice");
            waitFor(lite, () -> said(back, "1 entries wait in your collection bin: /ah collect"));
            assertTrue(said(back, "A staff member removed your listing of 5x Diamond."), back.getMessages().toString());
            run(lite, back, "ah collect");
            waitFor(lite, () -> shows(back, "Collection Bin", Material.DIAMOND));
            back.click(COLLECT_ALL, ClickType.LEFT);
            waitFor(lite, () -> back.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5));

            back.holdItem(new ItemStack(Material.EMERALD, 1));
            run(lite, back, "ah sell 10");
            assertTrue(said(back, "Emerald cannot be sold in the auction house."), back.getMessages().toString());
            run(lite, bob, "ah ban Alice");
            run(lite, back, "ah sell 10");
            assertTrue(said(back, "You are banned from the auction house."), back.getMessages().toString());
            // Opening another player's menus is Premium; Lite shows its teaser.
            run(lite, back, "ah open Bob collection");
            assertTrue(said(back, "Opening other players' auction menus is a Premium feature."), back.getMessages().toString());
            assertEquals(0, manager.countListings(back.getUniqueId()));
        }
    }

    @Test
    void limitedModeLeavesOnlyTheCollectionBin() throws Exception {
        try (Started premium = Started.premium(folder, "Vault")) {
            waitFor(premium, premium.platform::isStarted);
            CraftPlayer alice = premium.admin("Alice");
            alice.holdItem(new ItemStack(Material.DIAMOND, 5));

            run(premium, alice, "ah sell 10");
            run(premium, alice, "ah bundle 10");
            assertEquals(2, alice.getMessages().stream()
                    .filter(line -> line.contains("not available while PhoenixShop runs in limited mode")).count());
            assertFalse(alice.getInventory().getItemInMainHand().getType().isAir());
            run(premium, alice, "ah");
            assertTrue(said(alice, "The auction house is limited to your collection bin right now."));
            waitFor(premium, () -> alice.getOpenInventory().getTitle().equals("Collection Bin"));
            assertEquals(0, premium.core().getAuctionHouse().getManager().countListings(alice.getUniqueId()));
        }
    }

    @Test
    void anAuctionIsOutbidRefundedAndSettledWithTheHighestBidder() throws Exception {
        try (Started premium = Started.premium(folder, "Vault")) {
            waitFor(premium, premium.platform::isStarted);
            // What an accepted licence does: PhoenixShop leaves limited mode.
            premium.server.runOnMain(premium.core()::exitLimitedMode);
            VaultHook money = premium.core().getHookRegistry().getHook(VaultHook.class);
            AuctionManager manager = premium.core().getAuctionHouse().getManager();
            // Auctions end after three seconds; a late bid does not extend them.
            premium.core().getAuctionHouse().getConfiguration().setDurations(List.of("3s"));
            premium.core().getAuctionHouse().getConfiguration().setSnipeWindow(0);
            CraftPlayer alice = premium.admin("Alice");
            CraftPlayer bob = premium.admin("Bob");
            CraftPlayer carol = premium.admin("Carol");
            money.addMoney(bob, 200);
            money.addMoney(carol, 200);
            alice.holdItem(new ItemStack(Material.DIAMOND, 5));

            run(premium, alice, "ah auction 100");
            waitFor(premium, () -> manager.countListings(alice.getUniqueId()) == 1);
            confirmFirst(premium, bob, Material.DIAMOND, "Confirm Bid");
            waitFor(premium, () -> money.getBalance(bob) == 100);
            // The next bid is 5 percent higher; Bob's 100 come back to him from his collection bin.
            confirmFirst(premium, carol, Material.DIAMOND, "Confirm Bid");
            waitFor(premium, () -> money.getBalance(carol) == 95 && money.getBalance(bob) == 200);

            waitFor(premium, () -> carol.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5));
            // The seller gets the winning bid less the 5 percent sales tax.
            waitFor(premium, () -> money.getBalance(alice) == 99.75);
            assertEquals(0, manager.countListings(alice.getUniqueId()));
        }
    }

    @Test
    void aBundleOfSeveralItemsIsListedAndBoughtAsOne() throws Exception {
        try (Started premium = Started.premium(folder, "Vault")) {
            waitFor(premium, premium.platform::isStarted);
            premium.server.runOnMain(premium.core()::exitLimitedMode);
            VaultHook money = premium.core().getHookRegistry().getHook(VaultHook.class);
            AuctionManager manager = premium.core().getAuctionHouse().getManager();
            CraftPlayer alice = premium.admin("Alice");
            CraftPlayer bob = premium.admin("Bob");
            money.addMoney(bob, 100);
            premium.server.runOnMain(() -> alice.getInventory().addItem(
                    new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.IRON_INGOT, 4)));

            run(premium, alice, "ah bundle 50");
            waitFor(premium, () -> alice.getOpenInventory().getTitle().equals("Make A Bundle"));
            // Shift-clicks move the first two hotbar stacks (below the 45 slots of the menu) in; 42 lists them.
            alice.click(72, ClickType.SHIFT_LEFT);
            alice.click(73, ClickType.SHIFT_LEFT);
            alice.click(42, ClickType.LEFT);
            waitFor(premium, () -> manager.countListings(alice.getUniqueId()) == 1);
            assertFalse(alice.getInventory().contains(Material.DIAMOND));

            confirmFirst(premium, bob, Material.BUNDLE, "Confirm Purchase");
            waitFor(premium, () -> bob.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 3)
                    && bob.getInventory().containsAtLeast(new ItemStack(Material.IRON_INGOT), 4));
            assertEquals(50, money.getBalance(bob), 1e-9);
            waitFor(premium, () -> money.getBalance(alice) == 47.5);
        }
    }

    @Test
    void aWatcherIsRemindedThatTheListingEndsSoon() throws Exception {
        try (Started premium = Started.premium(folder, "Vault")) {
            waitFor(premium, premium.platform::isStarted);
            premium.server.runOnMain(premium.core()::exitLimitedMode);
            AuctionManager manager = premium.core().getAuctionHouse().getManager();
            // Listings stand four seconds, and watchers are reminded two seconds before the end.
            premium.core().getAuctionHouse().getConfiguration().setDurations(List.of("4s"));
            premium.core().getAuctionHouse().getConfiguration().setEndingReminders(List.of("2s"));
            CraftPlayer alice = premium.admin("Alice");
            CraftPlayer bob = premium.admin("Bob");
            alice.holdItem(new ItemStack(Material.DIAMOND, 5));

            run(premium, alice, "ah sell 100");
            waitFor(premium, () -> manager.countListings(alice.getUniqueId()) == 1);
            run(premium, bob, "ah");
            waitFor(premium, () -> shows(bob, "Auction House", Material.DIAMOND));
            bob.click(FIRST, ClickType.SHIFT_RIGHT);
            assertTrue(said(bob, "You are now watching Diamond."), bob.getMessages().toString());

            waitFor(premium, () -> said(bob, "5x Diamond ends in"));
        }
    }

    @Test
    void aRestockPostsTheConfiguredServerListings() throws Exception {
        try (Started premium = Started.premium(folder, "Vault")) {
            waitFor(premium, premium.platform::isStarted);
            premium.server.runOnMain(premium.core()::exitLimitedMode);
            AuctionManager manager = premium.core().getAuctionHouse().getManager();
            CraftPlayer bob = premium.admin("Bob");

            run(premium, bob, "ah restock");
            // Two copies of each of the five entries of the default auction-house.yml.
            assertTrue(said(bob, "Restocked 10 listings."), bob.getMessages().toString());
            assertEquals(10, manager.countListings(Listing.SERVER));
            assertTrue(manager.listingsOf(Listing.SERVER).stream().anyMatch(listing -> listing.getAmount() == 4
                    && listing.getItem().getType() == Material.DIAMOND && listing.getPrice() == 400));
        }
    }

    @Test
    void staffOpenTheCollectionBinAndHistoryOfAnotherPlayer() throws Exception {
        try (Started premium = Started.premium(folder, "Vault")) {
            waitFor(premium, premium.platform::isStarted);
            premium.server.runOnMain(premium.core()::exitLimitedMode);
            VaultHook money = premium.core().getHookRegistry().getHook(VaultHook.class);
            AuctionManager manager = premium.core().getAuctionHouse().getManager();
            premium.core().getAuctionHouse().getConfiguration().setSellCooldown(0);
            CraftPlayer alice = premium.admin("Alice");
            CraftPlayer bob = premium.admin("Bob");
            CraftPlayer carol = premium.admin("Carol");
            money.addMoney(carol, 100);
            alice.holdItem(new ItemStack(Material.DIAMOND, 5));

            run(premium, alice, "ah sell 50 2");
            run(premium, alice, "ah sell 50");
            waitFor(premium, () -> manager.countListings(alice.getUniqueId()) == 2);
            premium.server.quit(alice);
            // Carol buys one listing; staff send the other to Alice's collection bin.
            confirmFirst(premium, carol, Material.DIAMOND, "Confirm Purchase");
            waitFor(premium, () -> manager.countListings(alice.getUniqueId()) == 1);
            run(premium, bob, "ah removeall Alice confirm");
            waitFor(premium, () -> manager.claimsOf(alice.getUniqueId()).size() == 1);

            run(premium, bob, "ah open Alice collection");
            waitFor(premium, () -> shows(bob, "Collection Bin", Material.DIAMOND));
            run(premium, bob, "ah open Alice history");
            waitFor(premium, () -> shows(bob, "Auction History", Material.DIAMOND));
        }
    }

    /** Opens the auction house, clicks its first listing and confirms in the menu of that title. */
    private static void confirmFirst(Started started, CraftPlayer player, Material item, String title) throws InterruptedException {
        run(started, player, "ah");
        waitFor(started, () -> shows(player, "Auction House", item));
        player.click(FIRST, ClickType.LEFT);
        waitFor(started, () -> player.getOpenInventory().getTitle().equals(title));
        player.click(CONFIRM, ClickType.LEFT);
    }

    private static void run(Started started, CraftPlayer player, String command) {
        started.server.runOnMain(() -> player.performCommand(command));
    }

    private static boolean said(CraftPlayer player, String text) {
        return player.getMessages().stream().anyMatch(line -> line.contains(text));
    }

    /** Whether the open menu has that title and the item in its first entry. */
    private static boolean shows(CraftPlayer player, String title, Material item) {
        if (!player.getOpenInventory().getTitle().equals(title)) return false;
        ItemStack first = player.getOpenInventory().getTopInventory().getItem(FIRST);
        return first != null && first.getType() == item;
    }

    /** The house saves off the server thread and applies the change on it; runs ticks until it shows. */
    private static void waitFor(Started started, BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 1000 && !done.getAsBoolean(); tries++) {
            started.server.runTicks(1);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
