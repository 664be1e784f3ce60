package com.norsavo.phoenixshop.playershops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.Permissions;
import com.norsavo.phoenixshop.Started;
import com.norsavo.phoenixshop.configurations.ChestShopSettings;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders.ContainerView;
import com.norsavo.phoenixshop.lib.common.utils.utility.LocationUtil;
import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHook;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.dynmap.DynmapCommonAPI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chest-shop jobs as players run them on a started server: Alice, an operator, owns the shop
 * on the chest two blocks in front of where players spawn (so commands on "the shop you look at"
 * reach it), and Bob trades at its sign, which hangs on the side facing them.
 */
class ChestShopJobsTest {

    @TempDir
    File folder;
    private Started started;
    private ChestShopSettings settings;
    private VaultHook money;
    private CraftPlayer alice;
    private CraftPlayer bob;

    private void start(boolean lite, String... standIns) throws Exception {
        started = lite ? Started.lite(folder, standIns) : Started.premium(folder, standIns);
        await(() -> started.platform.isStarted());
        settings = started.core().getChestShopSettings();
        settings.setPlayerShopsEnabled(true);
        money = started.core().getHookRegistry().getHook(VaultHook.class);
        alice = started.admin("Alice");
        bob = started.server.join("Bob");
        alice.clearReceived();
        bob.clearReceived();
    }

    @AfterEach
    void stop() {
        if (started != null) started.close();
    }

    /** Waits (up to twenty seconds) for what the server does on its own time. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 400 && !started.server.callOnMain(done::getAsBoolean); wait++) Thread.sleep(50);
        assertTrue(started.server.callOnMain(done::getAsBoolean));
    }

    private Block block(int x, int y, int z) {
        return started.server.getWorlds().get(0).getBlockAt(x, y, z);
    }

    private Block chest() {
        return block(0, 65, 2);
    }

    private Block sign() {
        return block(0, 65, 1);
    }

    private PlayerShopsManager shops() {
        return started.core().getPlayerShopsManager();
    }

    private void grant(CraftPlayer player, Permissions... permissions) {
        for (Permissions permission : permissions) {
            player.addAttachment(started.platform, permission.getPermission(), true);
        }
    }

    /**
     * The player sneaks and left-clicks the chest holding ten of the item: the shop it made, if
     * any, once its setup menu is open.
     */
    private PlayerShop create(CraftPlayer player, Block chest, Material item) throws InterruptedException {
        started.server.runOnMain(() -> {
            chest.setType(Material.CHEST);
            player.setSneaking(true);
        });
        player.holdItem(new ItemStack(item, 10));
        player.interact(chest, Action.LEFT_CLICK_BLOCK, BlockFace.NORTH);
        started.server.runOnMain(() -> player.setSneaking(false));
        PlayerShop shop = shops().getAt(chest);
        if (shop != null) await(() -> player.getOpenInventory().getTopInventory().getHolder() instanceof ContainerView);
        return shop;
    }

    /** Alice's diamond shop selling two for 40, with ten in stock. */
    private PlayerShop stocked() throws InterruptedException {
        PlayerShop shop = create(alice, chest(), Material.DIAMOND);
        shop.setBuyPrice(40);
        shop.setAmount(2);
        started.server.runOnMain(() -> PlayerShopsManager.stockOf(shop).addItem(new ItemStack(Material.DIAMOND, 10)));
        return shop;
    }

    /** A shop of Alice's made the way the stored ones come back, whatever the edition lets a click do. */
    private PlayerShop stored() {
        PlayerShop shop = new PlayerShop();
        shop.setOwner(alice.getUniqueId().toString());
        shop.setOwnerName("Alice");
        shop.setMode(PlayerShopMode.BUY);
        shop.setItem(new ItemStack(Material.DIAMOND));
        shop.setBuyPrice(40);
        started.server.runOnMain(() -> {
            chest().setType(Material.CHEST);
            sign().setType(Material.OAK_WALL_SIGN);
            shop.setContainer(LocationUtil.serialize(chest().getLocation()));
            shop.setSign(LocationUtil.serialize(sign().getLocation()));
            shops().create(shop);
            PlayerShopsManager.stockOf(shop).addItem(new ItemStack(Material.DIAMOND, 10));
        });
        return shop;
    }

    private String line(int line) {
        return started.server.callOnMain(() -> org.bukkit.ChatColor.stripColor(((Sign) sign().getState()).getLine(line)));
    }

    private String title(CraftPlayer player) {
        return started.server.callOnMain(() -> player.getOpenInventory().getTitle());
    }

    private int diamonds(CraftPlayer player) {
        return PlayerShopTransactions.count(player.getInventory().getContents(), new ItemStack(Material.DIAMOND));
    }

    @Test
    void aShiftLeftClickWithAnItemMakesAShopChargingItsFeeAndOpensItsSetup() throws Exception {
        start(true, "Vault");
        settings.setPlayerShopCost(10D);
        money.addMoney(alice, 50);

        PlayerShop shop = create(alice, chest(), Material.DIAMOND);

        assertEquals(Material.DIAMOND, shop.unit().getType());
        assertEquals("Alice", line(0));
        assertEquals(40, money.getBalance(alice));
        assertTrue(alice.getMessages().contains("You paid $10.00 to create the shop."));
        assertEquals("Your Shop", title(alice));
    }

    @Test
    void creationIsRefusedToTheBannedForBlockedItemsAndPastThePlayersLimit() throws Exception {
        start(true, "Vault");
        grant(bob, Permissions.SIGN_SHOP);
        settings.setPlayerShopLimit(1);
        settings.setPlayerShopBlockedItems(List.of(new ItemStack(Material.DIRT)));

        shops().setBanned(bob.getUniqueId(), true);
        assertNull(create(bob, chest(), Material.DIAMOND));
        shops().setBanned(bob.getUniqueId(), false);
        assertNull(create(bob, chest(), Material.DIRT));
        assertNotNull(create(bob, chest(), Material.DIAMOND));
        assertNull(create(bob, block(3, 65, 2), Material.DIAMOND));

        assertEquals(List.of("You are banned from chest shops.", "Dirt cannot be traded in chest shops.",
                "You have reached your limit of 1 chest shops."), bob.getMessages());
    }

    @Test
    void aPlayerWithOnlyTheAdminNodeMakesAnAdminShopThatSellsWithoutStockOrOwner() throws Exception {
        start(true, "Vault");
        grant(bob, Permissions.ADMIN_SIGN);
        PlayerShop shop = create(bob, chest(), Material.DIAMOND);
        shop.setBuyPrice(5);
        settings.setPlayerShopClickConfirm(false);
        CraftPlayer carol = started.server.join("Carol");
        money.addMoney(carol, 5);

        carol.interact(sign(), Action.RIGHT_CLICK_BLOCK, BlockFace.NORTH);

        assertTrue(shop.isAdmin());
        assertEquals(1, diamonds(carol));
        assertEquals(0, money.getBalance(carol));
        assertEquals(0, money.getBalance(bob));
    }

    @Test
    void theOwnerPricesTheShopInItsSetupMenuAndTheSignShowsIt() throws Exception {
        start(true, "Vault");
        PlayerShop shop = create(alice, chest(), Material.DIAMOND);

        alice.click(14, org.bukkit.event.inventory.ClickType.LEFT);
        await(() -> alice.getShownDialog() != null);
        alice.clickDialogButton(0, Map.of("input", "12.5"));

        await(() -> shop.getBuyPrice() == 12.5);
        assertEquals("Buy $12.50", line(3));
    }

    @Test
    void theOwnerEditsTheShopHeLooksAtByCommand() throws Exception {
        start(true, "Vault");
        PlayerShop shop = create(alice, chest(), Material.DIAMOND);

        for (String command : List.of("price buy 50", "price sell 20", "amount 2", "mode both", "name Gems")) {
            alice.performCommand("chestshop " + command);
        }

        assertEquals(50, shop.getBuyPrice());
        assertEquals(20, shop.getSellPrice());
        assertEquals(2, shop.getTradeAmount());
        assertEquals(PlayerShopMode.BOTH, shop.getMode());
        assertEquals("Gems", shop.getName());
        assertTrue(alice.getMessages().contains("The shop for Diamond now trades: Buy and sell."));
    }

    @Test
    void aCustomerBuysOnASecondClickOfTheSignAndTheOwnerIsToldWhoBought() throws Exception {
        start(true, "Vault");
        stocked();
        money.addMoney(bob, 100);

        bob.interact(sign(), Action.RIGHT_CLICK_BLOCK, BlockFace.NORTH);
        assertEquals(0, diamonds(bob));
        Thread.sleep(300);
        bob.interact(sign(), Action.RIGHT_CLICK_BLOCK, BlockFace.NORTH);

        assertEquals(2, diamonds(bob));
        assertEquals(60, money.getBalance(bob));
        assertEquals(40, money.getBalance(alice));
        assertEquals(List.of("Click again to buy 2x [Diamond] for $40.00.", "You bought 2x [Diamond] from Alice for $40.00."),
                bob.getMessages());
        assertTrue(alice.getMessages().contains("Bob bought 2x Diamond for $40.00."));
    }

    @Test
    void withoutItsLicencePremiumNeitherMakesChestShopsNorTradesAtThem() throws Exception {
        start(false, "Vault");
        PlayerShop shop = stored();
        money.addMoney(bob, 100);
        settings.setPlayerShopClickConfirm(false);

        assertNull(create(alice, block(3, 65, 2), Material.DIAMOND));
        bob.interact(sign(), Action.RIGHT_CLICK_BLOCK, BlockFace.NORTH);

        String locked = "This is not available while PhoenixShop runs in limited mode.";
        assertEquals(List.of(locked), alice.getMessages());
        assertEquals(List.of(locked), bob.getMessages());
        assertEquals(0, diamonds(bob));
        assertEquals(10, PlayerShopTransactions.count(PlayerShopsManager.stockOf(shop).getContents(), new ItemStack(Material.DIAMOND)));
    }

    @Test
    void teleportTakesThePlayerToTheNamedShopAfterItsCountdown() throws Exception {
        start(true, "Vault");
        grant(bob, Permissions.SIGN_SHOP_TELEPORT);
        settings.setPlayerShopTeleportCountdown(0);
        PlayerShop shop = stocked();
        shop.setName("Gems");
        started.server.runOnMain(() -> bob.teleport(block(40, 64, 40).getLocation()));

        bob.performCommand("chestshop tp");
        bob.performCommand("chestshop tp Gems");

        await(() -> bob.getLocation().distance(sign().getLocation()) < 3);
        assertTrue(bob.getMessages().contains("There is no alerted shop to teleport to."));
        assertTrue(alice.getMessages().contains("Bob teleported to your shop for Diamond."));
    }

    @Test
    void theListAndTheSearchShowTheShop() throws Exception {
        start(true, "Vault");
        grant(bob, Permissions.SIGN_SHOP_LIST, Permissions.SIGN_SHOP_FIND);
        stocked();

        bob.performCommand("chestshop list");
        await(() -> title(bob).equals("Chest Shops"));
        assertEquals(Material.DIAMOND, bob.getOpenInventory().getTopInventory().getItem(10).getType());
        bob.performCommand("chestshop find diamond");
        await(() -> title(bob).equals("Shops: diamond"));
        assertEquals(Material.DIAMOND, bob.getOpenInventory().getTopInventory().getItem(10).getType());
    }

    @Test
    void anOwnerAwayIsToldOfHisSalesAndPaidWhatWasOwedWhenHeComesBack() throws Exception {
        start(true, "Vault");
        PlayerShop shop = stocked();
        settings.setPlayerShopClickConfirm(false);
        money.addMoney(bob, 100);
        started.server.quit(alice);
        bob.interact(sign(), Action.RIGHT_CLICK_BLOCK, BlockFace.NORTH);
        started.server.runOnMain(() -> shops().owe(shop, started.core().getCurrencies().get("money"), 15));

        CraftPlayer back = started.server.join("Alice");

        await(() -> back.getMessages().contains("You received $15.00 from your shops while you were away."));
        assertTrue(back.getMessages().contains("Bob bought 2x Diamond for $40.00."));
        assertEquals(55, money.getBalance(back));
    }

    @Test
    void anOwnerWhoTurnsOffPurchaseNoticesHearsNoMoreOfThem() throws Exception {
        start(true, "Vault");
        stocked();
        settings.setPlayerShopClickConfirm(false);
        money.addMoney(bob, 100);

        alice.performCommand("chestshop notifications");
        await(() -> title(alice).equals("Notifications"));
        alice.click(11, org.bukkit.event.inventory.ClickType.LEFT);
        await(() -> !shops().notifies(alice.getUniqueId(), PlayerShopNotification.BUY));
        alice.clearReceived();
        bob.interact(sign(), Action.RIGHT_CLICK_BLOCK, BlockFace.NORTH);

        assertEquals(2, diamonds(bob));
        assertEquals(List.of(), alice.getMessages());
    }

    @Test
    void transferHandsTheShopLookedAtToAnotherPlayer() throws Exception {
        start(true, "Vault");
        PlayerShop shop = create(alice, chest(), Material.DIAMOND);

        alice.performCommand("chestshop transfer Bob");

        assertEquals(bob.getUniqueId(), shop.getOwnerId());
        assertEquals(List.of(shop), shops().getOf(bob.getUniqueId()));
        assertTrue(bob.getMessages().contains("You received the Diamond shop at 0, 65, 1 from Alice."));
    }

    @Test
    void aStrangerCannotBreakTheShopAndTheOwnerBreakingItsSignRemovesItWithARefund() throws Exception {
        start(true, "Vault");
        settings.setPlayerShopCost(10D);
        money.addMoney(alice, 10);
        create(alice, chest(), Material.DIAMOND);

        assertTrue(bob.breakBlock(chest()).isCancelled());
        assertTrue(bob.getMessages().contains("This shop belongs to Alice."));
        assertFalse(alice.breakBlock(sign()).isCancelled());

        assertNull(shops().getAt(chest()));
        assertEquals(10, money.getBalance(alice));
        assertTrue(alice.getMessages().contains("You got $10.00 back."));
    }

    @Test
    void staffBanAPlayerCleanOutEmptyShopsAndMeetThePurgeTeaserOnLite() throws Exception {
        start(true, "Vault");
        PlayerShop shop = create(alice, chest(), Material.DIAMOND);
        shop.setBuyPrice(5);

        alice.performCommand("chestshop ban Bob");
        bob.interact(sign(), Action.RIGHT_CLICK_BLOCK, BlockFace.NORTH);
        alice.performCommand("chestshop clean");
        alice.performCommand("chestshop clean confirm");
        alice.performCommand("chestshop purge");

        assertTrue(bob.getMessages().contains("You are banned from chest shops."));
        assertNull(shops().getAt(chest()));
        assertEquals(List.of("Bob is now banned from chest shops.",
                "This removes 1 loaded shops that are out of stock. Run /chestshop clean confirm to confirm.",
                "Removed 1 shops.", "Purging inactive chest shops is a Premium feature."), alice.getMessages());
    }

    @Test
    void theEditorOpensTheListOfPlayerShops() throws Exception {
        start(true, "Vault");
        create(alice, chest(), Material.DIAMOND);
        alice.performCommand("pshop editor");
        alice.performCommand("pshop editor");
        await(() -> title(alice).equals("PhoenixShop 1.5.0"));

        alice.click(11, org.bukkit.event.inventory.ClickType.LEFT);
        await(() -> title(alice).equals("Chest shops"));
        alice.click(11, org.bukkit.event.inventory.ClickType.LEFT);

        await(() -> title(alice).equals("Player chest shops"));
        assertEquals(Material.DIAMOND, alice.getOpenInventory().getTopInventory().getItem(10).getType());
    }

    @Test
    void aShopShowsItsItemFloatingAboveTheChest() throws Exception {
        start(true, "Vault");
        stocked();

        await(() -> !chest().getWorld().getEntitiesByClass(ItemDisplay.class).isEmpty());
        ItemDisplay display = chest().getWorld().getEntitiesByClass(ItemDisplay.class).iterator().next();
        assertEquals(Material.DIAMOND, display.getItemStack().getType());
        assertTrue(display.getLocation().getY() > chest().getY() + 1);
    }

    @Test
    void onPremiumTheShopsAppearOnTheMap() throws Exception {
        start(false, "Vault", "dynmap");
        PlayerShop shop = stored();

        DynmapCommonAPI dynmap = (DynmapCommonAPI) started.server.getPluginManager().getPlugin("dynmap");
        await(() -> dynmap.getMarkerAPI().getMarkerSet("phoenixshop.player-shops") != null
                && dynmap.getMarkerAPI().getMarkerSet("phoenixshop.player-shops").findMarker("phoenixshop-" + shop.getId()) != null);
    }

    @Test
    void onPremiumTheOwnerRunsATimedDiscount() throws Exception {
        start(false, "Vault");
        PlayerShop shop = stored();

        alice.performCommand("chestshop discount 10 1h");

        assertEquals(36, shop.buyPrice());
    }

    @Test
    void onPremiumTheMarketShowsEachItemWithItsCheapestSellerAndBestBuyer() throws Exception {
        start(false, "Vault");
        started.core().exitLimitedMode();
        stored();
        grant(bob, Permissions.SIGN_SHOP);
        PlayerShop offer = create(bob, block(3, 65, 2), Material.DIAMOND);
        offer.setMode(PlayerShopMode.BOTH);
        offer.setBuyPrice(50);
        offer.setSellPrice(20);

        alice.performCommand("chestshop market");

        await(() -> title(alice).equals("Market"));
        String lore = org.bukkit.ChatColor.stripColor(String.join("\n",
                alice.getOpenInventory().getTopInventory().getItem(10).getItemMeta().getLore()));
        assertTrue(lore.contains("Cheapest: $40.00 from Alice\nBest offer: $20.00 from Bob"), lore);
    }

    @Test
    void onPremiumPurgeRemovesTheShopsOfAnOwnerAwayLongerThanTheDaysGiven() throws Exception {
        start(false, "Vault");
        started.core().exitLimitedMode();
        stored();
        started.server.quit(alice);
        started.server.getOfflineRecord(alice.getUniqueId()).setLastPlayed(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
        CraftPlayer staff = started.admin("Carol");

        staff.performCommand("chestshop purge 40 confirm");
        await(() -> staff.getMessages().contains("No shop belongs to a player inactive for 40 days."));
        staff.performCommand("chestshop purge 30 confirm");

        await(() -> staff.getMessages().contains("Removed 1 shops of players inactive for 30 days."));
        assertNull(shops().getAt(chest()));
        await(() -> sign().getType() == Material.AIR);
    }

    @Test
    void aGroupOfShopsIsSwitchedOffTogether() throws Exception {
        start(true, "Vault");
        PlayerShop shop = create(alice, chest(), Material.DIAMOND);

        alice.performCommand("chestshop setgroup farm");
        alice.performCommand("chestshop group farm disable");

        assertTrue(shop.isFrozen());
        assertEquals("Disabled", line(1));
    }
}
