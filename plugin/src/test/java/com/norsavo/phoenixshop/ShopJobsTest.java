package com.norsavo.phoenixshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavo.phoenixshop.sdk.hooks.vault.VaultHook;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R7.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shop jobs of a player on Lite, in the example shop the first start creates: open, trade by
 * click, by quantity and by command, and sell.
 */
class ShopJobsTest {

    @TempDir
    File folder;
    private Started lite;
    private CraftPlayer alice;

    @BeforeEach
    void start() throws Exception {
        lite = Started.lite(folder, "Vault");
        alice = lite.admin("Alice");
        money().addMoney(alice, 1000);
    }

    @AfterEach
    void stop() {
        lite.close();
    }

    @Test
    void sellEverythingIsPremiumAndRefusedInLimitedMode(@TempDir File premiumFolder) throws Exception {
        lite.close();
        lite = Started.premium(premiumFolder, "Vault");
        for (int tick = 0; tick < 400 && !lite.platform.isStarted(); tick++) {
            lite.server.runTicks(1);
        }
        CraftPlayer bob = lite.admin("Bob");
        run(bob, "sell inventory");
        assertTrue(told(bob, "This is not available while PhoenixShop runs in limited mode."));
    }

    @Test
    void sellEverythingSellsWhatNoShopListsByCommandAndInTheSellMenu(@TempDir File premiumFolder) throws Exception {
        lite.close();
        lite = Started.premium(premiumFolder, "Vault");
        lite.await(lite.platform::isStarted);
        lite.core().exitLimitedMode();
        lite.core().getConfiguration().setSellEverythingEnabled(true);
        lite.core().getConfiguration().setSellEverythingPrice(1.0);
        alice = lite.admin("Alice");

        lite.server.runOnMain(() -> alice.getInventory().addItem(new ItemStack(Material.STICK, 5)));
        run(alice, "sell inventory");
        assertTrue(told(alice, "Sold 5 items for $5.00."));
        lite.server.runOnMain(() -> alice.getInventory().addItem(new ItemStack(Material.STICK, 3)));
        run(alice, "sell menu");
        shown(alice, "Sell Items");
        click(81, ClickType.SHIFT_LEFT);
        lite.server.runOnMain(alice::closeInventory);
        assertTrue(told(alice, "Sold 3 items for $3.00."));
        assertEquals(0, count(Material.STICK));
        assertEquals(8, money().getBalance(alice), 1e-9);
    }

    private VaultHook money() {
        return lite.core().getHookRegistry().getHook(VaultHook.class);
    }

    private void run(CraftPlayer player, String command) {
        lite.server.runOnMain(() -> player.performCommand(command));
    }

    /** Waits until the player sees the menu of that title. */
    private void shown(CraftPlayer player, String title) throws InterruptedException {
        for (int wait = 0; wait < 1000; wait++) {
            if (lite.server.callOnMain(() -> player.getOpenInventory().getTitle().equals(title)
                    && !player.getOpenInventory().getTopInventory().isEmpty())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(player.getName() + " does not see " + title + " but "
                + player.getOpenInventory().getTitle());
    }

    /** A click of Alice's, after the least time the menus take between two clicks. */
    private void click(int slot, ClickType type) throws InterruptedException {
        Thread.sleep(60);
        alice.click(slot, type);
    }

    private boolean told(CraftPlayer player, String text) {
        return player.getMessages().stream().anyMatch(line -> line.contains(text));
    }

    private int count(Material type) {
        return lite.server.callOnMain(() -> alice.getInventory().all(type).values().stream()
                .mapToInt(ItemStack::getAmount).sum());
    }

    @Test
    void openingAShopOrCategoryForOneselfOrAnother() throws Exception {
        CraftPlayer bob = lite.server.join("Bob");
        run(alice, "shop");
        shown(alice, "Shop");
        run(alice, "pshop open shop food Bob");
        shown(bob, "Shop > Food");
        assertTrue(told(alice, "Opened food in shop for Bob."));

        run(alice, "pshop open nope");
        run(alice, "pshop open shop nope");
        run(alice, "pshop open shop food Carl");
        run(bob, "pshop open shop food Alice");
        lite.core().getShopsManager().get("shop").getCategory("food").setEnabled(false);
        run(alice, "pshop open shop food");
        assertTrue(told(alice, "The category Food is disabled."));
        assertTrue(told(alice, "There is no shop named nope."));
        assertTrue(told(alice, "The shop shop has no category nope."));
        assertTrue(told(alice, "The player Carl is not online."));
        assertTrue(told(bob, "phoenixshop.command.open-others"));
    }

    @Test
    void buyingAndSellingFromTheCategoryMenu() throws Exception {
        run(alice, "shop food");
        shown(alice, "Shop > Food");
        click(10, ClickType.LEFT);
        shown(alice, "Buy Bread");
        click(31, ClickType.LEFT);
        assertTrue(told(alice, "You bought 1x Bread for $6.00."));
        assertEquals(994, money().getBalance(alice), 1e-9);
        assertEquals(1, count(Material.BREAD));

        // Selling all at once asks first on the sell confirmation screen.
        shown(alice, "Shop > Food");
        click(10, ClickType.SHIFT_RIGHT);
        shown(alice, "Confirm Sale");
        click(15, ClickType.LEFT);
        assertTrue(told(alice, "You sold 1x Bread for $1.50."));
        assertEquals(995.5, money().getBalance(alice), 1e-9);
        assertEquals(0, count(Material.BREAD));
    }

    @Test
    void choosingTheQuantityInBulkAndConfirmingAboveTheThreshold() throws Exception {
        lite.core().getSettingsFile().setConfirmAbove(100);
        run(alice, "shop ores-and-gems");
        shown(alice, "Shop > Ores and Gems");
        click(13, ClickType.LEFT);
        shown(alice, "Buy Diamond");
        click(14, ClickType.LEFT);
        click(31, ClickType.LEFT);

        shown(alice, "Confirm Purchase");
        click(15, ClickType.LEFT);
        assertTrue(told(alice, "You bought 2x Diamond for $400.00."));
        shown(alice, "Shop > Ores and Gems");

        run(alice, "shop food");
        shown(alice, "Shop > Food");
        click(10, ClickType.LEFT);
        shown(alice, "Buy Bread");
        click(33, ClickType.LEFT);
        shown(alice, "Bulk Buy Bread");
        click(9, ClickType.LEFT);
        shown(alice, "Confirm Purchase");
        click(15, ClickType.LEFT);
        assertEquals(64, count(Material.BREAD));
        assertEquals(1000 - 400 - 384, money().getBalance(alice), 1e-9);
    }

    @Test
    void tradingByCommand() {
        run(alice, "pshop buy shop food bread 5");
        run(alice, "pshop sell shop food bread 2");
        assertTrue(told(alice, "You bought 5x Bread for $30.00."));
        assertTrue(told(alice, "You sold 2x Bread for $3.00."));
        assertEquals(3, count(Material.BREAD));
        assertEquals(973, money().getBalance(alice), 1e-9);

        run(alice, "pshop buy shop food bread x");
        run(alice, "pshop buy shop food cake");
        run(alice, "pshop sell shop food bread 20");
        assertTrue(told(alice, "x is not a number."));
        assertTrue(told(alice, "The category food has no item cake."));
        assertTrue(told(alice, "You do not have enough Bread."));
        CraftPlayer bob = lite.server.join("Bob");
        run(bob, "pshop buy shop food bread");
        assertTrue(told(bob, "You do not have permission"));
    }

    @Test
    void sellingThroughTheSellMenuReturnsWhatNoShopBuys() throws Exception {
        lite.server.runOnMain(() -> alice.getInventory().addItem(
                new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.STICK, 5)));
        run(alice, "sell menu");
        shown(alice, "Sell Items");
        // Raw slots 81 and 82 are the first two of the hotbar below the six rows.
        click(81, ClickType.SHIFT_LEFT);
        click(82, ClickType.SHIFT_LEFT);
        lite.server.runOnMain(alice::closeInventory);
        assertTrue(told(alice, "Sold 3 items for $150.00."));
        assertEquals(0, count(Material.DIAMOND));
        assertEquals(5, count(Material.STICK));
    }

    @Test
    void sellingTheHandOrTheInventoryByCommand() {
        lite.server.runOnMain(() -> alice.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 2)));
        run(alice, "sell hand");
        assertTrue(told(alice, "Sold 2 items for $100.00."));
        run(alice, "sell hand");
        assertTrue(told(alice, "You are not holding anything."));

        lite.server.runOnMain(() -> alice.getInventory().addItem(
                new ItemStack(Material.COAL, 4), new ItemStack(Material.STICK, 1)));
        run(alice, "sell inventory");
        assertTrue(told(alice, "Sold 4 items for $5.00."));
        run(alice, "sell inventory");
        assertTrue(told(alice, "You have nothing that can be sold."));
        assertEquals(1105, money().getBalance(alice), 1e-9);
    }

    @Test
    void sellEverythingCannotBeSwitchedOnInLite() {
        lite.core().getConfiguration().setSellEverythingEnabled(true);
        lite.core().getConfiguration().setSellEverythingPrice(1.0);
        assertFalse(lite.core().getSellEverything().isActive());
        lite.server.runOnMain(() -> alice.getInventory().addItem(new ItemStack(Material.STICK, 5)));
        run(alice, "sell inventory");
        assertTrue(told(alice, "You have nothing that can be sold."));
    }
}
